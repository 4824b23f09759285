/*
 * Runs a step-by-step photo capture flow over one group of a claim record and publishes the record
 * and the current position as state flows. loadData must come first: it publishes the model and
 * flattens the chosen group's steps into a list that the position indexes, and the navigation
 * methods keep that position inside the list. savePhoto and updateLastPhoto write a JPEG into a
 * per-record folder under the given files directory. They then rebuild the record immutably with
 * the changed step, republish it and merge it into records.json. updateCurrentStep writes each
 * changed step into both the record flow and the flat list so the two stay in step.
 */
package com.ixtatia.broadcast.claim

import android.graphics.Bitmap
import com.ixtatia.broadcast.claim.models.CRGroup
import com.ixtatia.broadcast.claim.models.CRPhoto
import com.ixtatia.broadcast.claim.models.CRStep
import com.ixtatia.broadcast.claim.models.ClaimRecordModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ClaimFlowManager {
    private val _claimRecord = MutableStateFlow<ClaimRecordModel?>(null)
    val claimRecord: StateFlow<ClaimRecordModel?> = _claimRecord

    /**
     * Pairs a step with its group and step position in the record, so an update can find the step
     * in record.groups; step is a var so updateCurrentStep can swap it in place.
     */
    data class FlatStep(val groupIndex: Int,
                        val stepIndex: Int,
                        var step: CRStep)

    /**
     * After loadData this holds the steps of a single group only, and currentFlatIndex points into
     * it.
     */
    private var flatSteps: MutableList<FlatStep> = mutableListOf()

    private val _currentFlatIndex = MutableStateFlow(0)
    val currentFlatIndex: StateFlow<Int> = _currentFlatIndex

    private val gson = Gson()

    /**
     * Discards the previous steps and flattens one group. An out-of-range target falls back to
     * group 0, for example target 5 with 2 groups loads group 0. A model with no groups leaves the
     * list empty, so the step getters return null.
     */
    fun loadData(model: ClaimRecordModel, targetGroupIndex: Int) {
        _claimRecord.value = model
        flatSteps.clear()

        if (targetGroupIndex in model.groups.indices) {
            val steps = model.groups[targetGroupIndex].steps
            steps.forEachIndexed { sIndex, step ->
                flatSteps.add(FlatStep(targetGroupIndex, sIndex, step))
            }
        }
        else {
            println("Error: targetGroupIndex $targetGroupIndex out of bounds")
            if (model.groups.isNotEmpty()) {
                val steps = model.groups[0].steps
                steps.forEachIndexed { sIndex, step ->
                    flatSteps.add(FlatStep(0, sIndex, step))
                }
            }
        }
        // Resetting to the first step keeps a position from an earlier, longer record from
        // pointing past the new list.
        _currentFlatIndex.value = 0
    }

    fun getCurrentStep(): CRStep? {
        val idx = _currentFlatIndex.value
        // With an empty list the index 0 is not below size 0, so this returns null.
        return if (idx < flatSteps.size) flatSteps[idx].step else null
    }

    fun getCurrentGroup(): CRGroup? {
        val record = _claimRecord.value ?: return null
        val idx = _currentFlatIndex.value
        if (idx >= flatSteps.size) return null
        return record.groups[flatSteps[idx].groupIndex]
    }

    fun getTotalStepsCount(): Int = flatSteps.size

    fun getAllStepTitles(): List<String> = flatSteps.map { it.step.title }

    /**
     * With an empty list, size - 1 is -1, so index 0 counts as the last step.
     */
    fun isLastStep(): Boolean = _currentFlatIndex.value >= flatSteps.size - 1

    fun nextStep(): Boolean {
        // With an empty list, 0 < -1 is false, so the position never moves.
        return if (_currentFlatIndex.value < flatSteps.size - 1) {
            _currentFlatIndex.value++
            true
        } else false
    }

    fun previousStep(): Boolean {
        return if (_currentFlatIndex.value > 0) {
            _currentFlatIndex.value--
            true
        } else false
    }

    val canGoBack: Boolean
        get() = _currentFlatIndex.value > 0


    private fun nowIsoString(): String = Instant.now().toString()

    private fun photosRootDir(filesDir: File): File {
        val dir = File(filesDir, "ClaimCamPhotos")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun resolveRecordFolder(record: ClaimRecordModel, filesDir: File): File {
        // A blank or null recordId falls back to id, so the photo folder name can differ from the
        // key that persistCurrentRecord uses, which is always id.
        val folderName = record.recordId?.takeIf { it.isNotBlank() } ?: record.id
        val dir = File(photosRootDir(filesDir), folderName)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun resolvePhotoFile(record: ClaimRecordModel, filesDir: File, fileName: String): File {
        return File(resolveRecordFolder(record, filesDir), fileName)
    }

    private fun saveBitmapAsJpeg(bitmap: Bitmap, output: File) {
        // use closes the stream even if compress throws; quality is fixed at 85.
        output.outputStream().use { os ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os)
        }
    }

    /**
     * Merges into records.json keyed by record id, so other records in the file are kept.
     * Unreadable contents throw rather than being replaced, so the records in them are kept.
     */
    private fun persistCurrentRecord(filesDir: File) {
        val current = _claimRecord.value ?: return
        val storageFile = File(photosRootDir(filesDir), "records.json")

        val mapType = object : TypeToken<Map<String, ClaimRecordModel>>() {}.type
        // Gson gives null for empty file text, which is treated as an empty map.
        val map: MutableMap<String, ClaimRecordModel> =if (storageFile.exists()) {
            gson.fromJson<MutableMap<String, ClaimRecordModel>>(storageFile.readText(), mapType) ?: mutableMapOf()
        } else mutableMapOf()

        map[current.id] = current
        storageFile.writeText(gson.toJson(map))
    }

    private fun updateCurrentStep(
        record: ClaimRecordModel,
        gIndex: Int,
        sIndex: Int,
        updatedStep: CRStep
    ): ClaimRecordModel {
        // Copies the lists and the group instead of mutating them, so collectors of claimRecord
        // get a new record value.
        val updatedGroups = record.groups.toMutableList()
        val updatedSteps = updatedGroups[gIndex].steps.toMutableList()
        updatedSteps[sIndex] = updatedStep
        updatedGroups[gIndex] = updatedGroups[gIndex].copy(steps = updatedSteps)
        // Instant.toString yields an ISO-8601 UTC timestamp.
        val newRecord = record.copy(groups = updatedGroups, updatedAt = nowIsoString())
        _claimRecord.value = newRecord
        // This writes at the current flat index, not at the entry found by gIndex and sIndex, so
        // callers must pass the indices of the current flat step.
        flatSteps[_currentFlatIndex.value].step = updatedStep
        return newRecord
    }

    fun savePhoto(bitmap: Bitmap, description: String, filesDir: File) {
        val record = _claimRecord.value ?: return
        val currentIdx = _currentFlatIndex.value
        if (currentIdx >= flatSteps.size) return

        val info = flatSteps[currentIdx]
        val gIndex = info.groupIndex
        val sIndex = info.stepIndex

        // The record holds only this bare name as uri, and resolvePhotoFile rebuilds the full path
        // from the record folder.
        val fileName = "${System.currentTimeMillis()}.jpg"
        val photoFile = resolvePhotoFile(record, filesDir, fileName)

        try {
            saveBitmapAsJpeg(bitmap, photoFile)

            // The step is read from the record, not from flatSteps, so it reflects the latest
            // published copy.
            val currentStepData = record.groups[gIndex].steps[sIndex]
            val newPhoto = CRPhoto(
                title = currentStepData.title,
                photoId = 0,
                description = description,
                uri = fileName,
                uploadStatus = "WAITING",
                fileType = "jpg",
                size = photoFile.length()
            )

            // A multiple step appends and then keeps the newest max entries. For example, with max
            // 3 and 3 photos, the append makes 4 and takeLast(3) drops the oldest. A single step
            // replaces any existing photo with the new one.
            val newPhotosList: List<CRPhoto> = if (currentStepData.isMultiple) {
                // Multiple Set Step
                val currentPhotos = currentStepData.photos.toMutableList()
                currentPhotos.add(newPhoto)

                // Max photo control
                currentStepData.maxPhotoNumber?.let { max ->
                    if (currentPhotos.size > max) {
                        currentPhotos.takeLast(max).toMutableList()
                    } else{
                        currentPhotos
                    }
                } ?: currentPhotos
            }
            else {
                // Single Step
                mutableListOf(newPhoto)
            }

            // Update Step
            val updatedStepData = currentStepData.copy(
                status = "FINISHED",
                photos = newPhotosList
            )

            // The order matters: persistCurrentRecord reads _claimRecord.value, so it saves the
            // updated record only after this publish.
            updateCurrentStep(record, gIndex, sIndex, updatedStepData)
            persistCurrentRecord(filesDir)

        } catch (e: Exception) {
            // If the JPEG write throws, the record is unchanged. If persisting throws, the
            // in-memory record is already updated but records.json is not.
            e.printStackTrace()
        }
    }
    /**
     * Replaces the newest photo of the current step and returns quietly when the step has no
     * photos.
     */
    fun updateLastPhoto(bitmap: Bitmap, description: String, filesDir: File) {
        val record = _claimRecord.value ?: return
        val currentIdx = _currentFlatIndex.value
        if (currentIdx >= flatSteps.size) return

        val info = flatSteps[currentIdx]
        val gIndex = info.groupIndex
        val sIndex = info.stepIndex

        val currentStepData = record.groups[gIndex].steps[sIndex]
        val currentPhotos = currentStepData.photos
        if (currentPhotos.isEmpty()) return
        val oldPhoto = currentPhotos.last()

        try {
            // 1) Eski dosyayı sil
            val oldFile = oldPhoto.uri?.takeIf { it.isNotBlank() }?.let { resolvePhotoFile(record, filesDir, it) }
            if (oldFile != null && oldFile.exists()) {
                oldFile.delete()
            }

            // Reusing the old uri keeps the same file name; only a null or blank uri gets a new
            // millisecond-based name.
            val fileName = oldPhoto.uri?.takeIf { it.isNotBlank() } ?: "${System.currentTimeMillis()}.jpg"
            val newFile = resolvePhotoFile(record, filesDir, fileName)
            saveBitmapAsJpeg(bitmap, newFile)

            // copy keeps title, photoId and uploadStatus from the old entry.
            val updatedPhoto = oldPhoto.copy(
                description = description,
                uri = fileName,
                size = newFile.length()
            )

            val updatedPhotos = currentStepData.photos.toMutableList()
            // Only the last entry changes, and the order of the list is kept.
            updatedPhotos[updatedPhotos.lastIndex] = updatedPhoto

            val updatedStep = currentStepData.copy(
                status = "FINISHED",
                photos = updatedPhotos
            )

            updateCurrentStep(record, gIndex, sIndex, updatedStep)
            persistCurrentRecord(filesDir)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getCurrentStepLastPhotoAbsolutePath(filesDir: File): String? {
        val record = _claimRecord.value ?: return null
        val currentStep = getCurrentStep() ?: return null
        val lastPhoto = currentStep.photos.lastOrNull() ?: return null
        val uri = lastPhoto.uri ?: return null
        // The path is built from the stored relative uri and is returned whether or not the file
        // exists.
        return resolvePhotoFile(record, filesDir, uri).absolutePath
    }

    val canAddMorePhotos: Boolean
        get() {
            val currentStep = getCurrentStep() ?: return false
            // A single step always reports false, even with no photos. A multiple step with a null
            // max is unbounded; with max 2 and 2 photos it returns false.
            if (currentStep.isMultiple) {
                val max = currentStep.maxPhotoNumber
                if(max == null) {
                    return true
                }
                return currentStep.photos.size < max
            }
            else {
                return false
            }
        }

}
