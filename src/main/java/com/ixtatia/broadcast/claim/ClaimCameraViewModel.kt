/*
 * Holds the claim camera screen's UI state in StateFlows and leaves step and photo bookkeeping to
 * one ClaimFlowManager instance. parseData turns an incoming map into a ClaimRecordModel through
 * the normalize helpers. It then loads that model into the flow manager at a target group index
 * and switches to photo-taking mode. A confirmed photo either overwrites the current step's last
 * photo or is added as a new one, and then the flow stays on the step or advances. When nextStep
 * reports no further step, finishFlow converts the record to a map through Gson and passes it to
 * onConfirm. The owner must set onConfirm, onCancel and onBackToEdit; each is called with a safe
 * call, so an unset callback drops the event without any signal.
 */
package com.ixtatia.broadcast.claim

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixtatia.broadcast.camera.FlashMode
import com.ixtatia.broadcast.claim.models.CRGroup
import com.ixtatia.broadcast.claim.models.CRPhoto
import com.ixtatia.broadcast.claim.models.CRStep
import com.ixtatia.broadcast.claim.models.ClaimRecordModel
import com.google.gson.Gson
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Claim 拍照页面 ViewModel。
 *
 * 使用 [StateFlow] 管理 UI 状态，使用 [viewModelScope] 管理协程。
 * 复杂的组状态管理委托给 [ClaimFlowManager]。
 */
class ClaimCameraViewModel : ViewModel() {

    /**
     * Public so the UI can read step state directly; every step, photo and record change below
     * goes through this single instance.
     */
    val flowManager = ClaimFlowManager()

    private val _cameraMode = MutableStateFlow(CameraMode.NONE)
    val cameraMode: StateFlow<CameraMode> = _cameraMode

    private val _flashMode = MutableStateFlow(FlashMode.AUTO)
    val flashMode: StateFlow<FlashMode> = _flashMode

    private val _currentPhoto = MutableStateFlow<Bitmap?>(null)
    val currentPhoto: StateFlow<Bitmap?> = _currentPhoto

    private val _description = MutableStateFlow("")
    val description: StateFlow<String> = _description

    private val _isPickerPresented = MutableStateFlow(false)
    val isPickerPresented: StateFlow<Boolean> = _isPickerPresented

    /** 控制删除确认弹窗的显示/隐藏。 */
    private val _showDeleteAlert = MutableStateFlow(false)
    val showDeleteAlert: StateFlow<Boolean> = _showDeleteAlert

    /**
     * Receives the finished record as a map from finishFlow, or an empty map when there is no
     * record or conversion throws.
     */
    var onConfirm: ((Map<String, Any?>) -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    /** 返回编辑页面回调，参数为要编辑的照片的绝对路径。 */
    var onBackToEdit: ((photoAbsolutePath: String) -> Unit)? = null

    /**
     * Shifts the manager's flat index by one for display, so an index value of 2 shows as step 3.
     */
    val currentStepIndex: Int
        get() = flowManager.currentFlatIndex.value + 1

    val totalSteps: Int get() = flowManager.getTotalStepsCount()
    val stepTitles: List<String> get() = flowManager.getAllStepTitles()

    companion object {
        private const val DEFAULT_EXAMPLE_DESCRIPTION = "1. 请确保正面信息清晰可见\n2. 四角对齐\n3. 无反光无遮挡"
    }

    val exampleDescription: String
        get() {
            // Trims each line and drops blank ones before joining, so [" a ", "", "b"] becomes
            // "a\nb"; a missing step, missing list or all-blank list falls back to the default
            // text.
            val desc = flowManager.getCurrentStep()?.exampleDescription
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.joinToString("\n")
            return if (desc.isNullOrBlank()) DEFAULT_EXAMPLE_DESCRIPTION else desc
        }

    val exampleImageName: String?
        get() = flowManager.getCurrentStep()?.examplePhotoName

    val canAddMorePhotos: Boolean get() = flowManager.canAddMorePhotos

    val isMultiple: Boolean get() = flowManager.getCurrentStep()?.isMultiple ?: false

    /**
     * 返回上一步或取消整个流程：
     *
     * - canGoBack=true：回退到上一步。
     *    - 上一步有已保存的照片 -> 使用 onBackToEdit 回调跳转到编辑页面，载入上一步最后一张照片。
     *    - 上一步无已保存的照片 -> 回到拍照模式。
     * - canGoBack=false：没有可回退的步骤，调用 cancel() 退出流程。
     */
    fun goBackOrCancel(filesDir: File) {
        if (flowManager.canGoBack) {
            // 存在上一步 -> 回退到上一步
            flowManager.previousStep()
            // Read after previousStep, so the path belongs to the step that just became current.
            val existingPhotoPath = flowManager.getCurrentStepLastPhotoAbsolutePath(filesDir)
            if (existingPhotoPath != null) {
                Log.d("ClaimCameraVM", "goBackOrCancel: opening edit page for previous step, photo = $existingPhotoPath")
                onBackToEdit?.invoke(existingPhotoPath)
            } else {
                // Resets the preview the same way retake does, so the camera opens empty for the
                // earlier step.
                _cameraMode.value = CameraMode.TAKE_PHOTO
                _currentPhoto.value = null
                _description.value = ""
            }
        } else {
            // 没有可回退的步骤 -> 直接退出流程
            cancel()
        }
    }

    fun parseData(params: Map<String, Any?>) {
        // Errors are caught inside the coroutine and only printed; on failure nothing is loaded
        // and cameraMode keeps its previous value.
        viewModelScope.launch {
            // 只保留键为 String 且值非 null 的条目
            fun castToStringAnyMap(value: Any?): Map<String, Any?>? {
                // Entries whose key is not a String or whose value is null are dropped rather than
                // failing the whole map.
                val map = value as? Map<*, *> ?: return null
                val result = mutableMapOf<String, Any?>()
                for ((k, v) in map) {
                    if (k is String && v != null) {
                        result[k] = v
                    }
                }
                return result
            }

            try {
                // A "record" value that is not a map falls back to the outer params, so a flat
                // payload and a wrapped payload both work.
                val dataMap: Map<String, Any?> = if (params.containsKey("record")) {
                    castToStringAnyMap(params["record"]) ?: params
                } else {
                    params
                }

                val model = normalizeRecordModel(dataMap)

                // Read from the outer params, not from the record; a missing or non-numeric value
                // gives group 0, and 2.9 truncates to 2.
                val index = (params["targetGroupIndex"] as? Number)?.toInt() ?: 0
                flowManager.loadData(model, index)
                _cameraMode.value = CameraMode.TAKE_PHOTO
            } catch (e: Exception) {
                e.printStackTrace()
                println("Failed to parse ClaimRecordModel: ${e.message}")
            }
        }
    }

    /*
     * 以下 normalize* 系列方法用于将传入的 Map<String, Any?> 安全地转换为实体类。
     */

    private fun nowIsoString(): String = Instant.now().toString()

    /**
     * Numbers go through toLong, so 3.7 becomes "3" and 1.0 becomes "1", which removes the ".0"
     * that decoded JSON doubles would carry.
     */
    private fun toStringValue(value: Any?): String? = when (value) {
        null -> null
        is String -> value
        is Number -> value.toLong().toString()
        else -> value.toString()
    }

    /**
     * Only "true" in any case or "1" count as true for strings; values of any other type take the
     * fallback.
     */
    private fun toBooleanValue(value: Any?, fallback: Boolean = false): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> fallback
    }

    /**
     * A string such as "3.0" gives null here, because toIntOrNull does not accept decimals.
     */
    private fun toIntValue(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * Missing or unparsable values become 0 instead of null.
     */
    private fun toLongValue(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }

    /**
     * Unchecked cast; missing fields get defaults of photoId 0, uploadStatus "WAITING" and
     * fileType "jpg".
     */
    private fun normalizePhoto(item: Any?): CRPhoto? {
        val dataMap = item as? Map<String, Any?> ?: return null
        return CRPhoto(
            title = toStringValue(dataMap["title"]).orEmpty(),
            photoId = toIntValue(dataMap["photoId"]) ?: 0,
            description = toStringValue(dataMap["description"]).orEmpty(),
            uri = toStringValue(dataMap["uri"]),
            uploadStatus = toStringValue(dataMap["uploadStatus"]) ?: "WAITING",
            fileType = toStringValue(dataMap["fileType"]) ?: "jpg",
            size = toLongValue(dataMap["size"])
        )
    }

    private fun normalizeStep(item: Any?): CRStep? {
        val dataMap = item as? Map<String, Any?> ?: return null
        // Non-map entries are skipped by mapNotNull, and a missing list becomes an empty mutable
        // list that the flow manager can add to.
        val photos = (dataMap["photos"] as? List<*>)?.mapNotNull { normalizePhoto(it) }?.toMutableList()
            ?: mutableListOf()
        // An explicit status wins; otherwise the step counts as FINISHED when it is flagged
        // finished or already has photos, and NOT_FINISH otherwise.
        val isFinished = toBooleanValue(dataMap["isFinished"], false)
        val status = toStringValue(dataMap["status"])
            ?: if (isFinished || photos.isNotEmpty()) "FINISHED" else "NOT_FINISH"

        val exampleDescription = (dataMap["exampleDescription"] as? List<*>)
            ?.mapNotNull { toStringValue(it) }
            .orEmpty()

        return CRStep(
            title = toStringValue(dataMap["title"]).orEmpty(),
            titleEn = toStringValue(dataMap["titleEn"]),
            status = status,
            isMultiple = toBooleanValue(dataMap["isMultiple"], false),
            maxPhotoNumber = toIntValue(dataMap["maxPhotoNumber"]),
            activeIcon = toStringValue(dataMap["activeIcon"]),
            inactiveIcon = toStringValue(dataMap["inactiveIcon"]),
            overlayUrl = toStringValue(dataMap["overlayUrl"]),
            examplePhotoName = toStringValue(dataMap["examplePhotoName"]),
            exampleDescription = exampleDescription,
            photos = photos
        )
    }

    private fun normalizeGroup(item: Any?): CRGroup? {
        val dataMap = item as? Map<String, Any?> ?: return null
        // Groups without a steps list get an empty list, and invalid step entries are skipped.
        val steps = (dataMap["steps"] as? List<*>)?.mapNotNull { normalizeStep(it) }.orEmpty()
        return CRGroup(
            title = toStringValue(dataMap["title"]).orEmpty(),
            titleEn = toStringValue(dataMap["titleEn"]),
            description = toStringValue(dataMap["description"]),
            icon = toStringValue(dataMap["icon"]),
            isOptional = toBooleanValue(dataMap["isOptional"], false),
            steps = steps
        )
    }

    /**
     * The id falls back to a millisecond timestamp, and uploadStatus falls back to "status" and
     * then "WAITING". A single nowIso value is shared, so a missing createdAt and a missing
     * updatedAt get the same time.
     */
    internal fun normalizeRecordModel(dataMap: Map<String, Any?>): ClaimRecordModel {
        val groups = (dataMap["groups"] as? List<*>)?.mapNotNull { normalizeGroup(it) }.orEmpty()
        val nowIso = nowIsoString()
        return ClaimRecordModel(
            id = toStringValue(dataMap["id"]) ?: "record_${System.currentTimeMillis()}",
            type = toStringValue(dataMap["type"]) ?: "local",
            claimId = toStringValue(dataMap["claimId"]),
            recordId = toStringValue(dataMap["recordId"]),
            title = toStringValue(dataMap["title"]).orEmpty(),
            description = toStringValue(dataMap["description"]).orEmpty(),
            uploadStatus = toStringValue(dataMap["uploadStatus"])
                ?: toStringValue(dataMap["status"])
                ?: "WAITING",
            groups = groups,
            createdAt = toStringValue(dataMap["createdAt"]) ?: nowIso,
            updatedAt = toStringValue(dataMap["updatedAt"]) ?: nowIso
        )
    }

    fun onPhotoConfirmed(
        bitmap: Bitmap,
        description: String,
        context: Context,
        appendAsNewPhoto: Boolean = false,
        advanceToNextStep: Boolean = true
    ) {
        viewModelScope.launch {
            // The preview state is updated before saving, so the UI shows the confirmed bitmap and
            // text.
            _currentPhoto.value = bitmap
            _description.value = description
            val existingPhotos = flowManager.getCurrentStep()?.photos
            // Overwrites only when the step already has photos and appending was not requested,
            // for example when re-editing a photo after going back.
            val shouldUpdateLast = !existingPhotos.isNullOrEmpty() && !appendAsNewPhoto
            if (shouldUpdateLast) {
                Log.d("ClaimCameraVM", "onPhotoConfirmed: updating existing photo")
                flowManager.updateLastPhoto(bitmap, description, context.filesDir)
            } else {
                Log.d("ClaimCameraVM", "onPhotoConfirmed: saving new photo")
                flowManager.savePhoto(bitmap, description, context.filesDir)
            }

            // Stays on the step only when the caller asked not to advance and the manager still
            // allows more photos; once the limit is reached it advances even with
            // advanceToNextStep false.
            if (!advanceToNextStep && flowManager.canAddMorePhotos) {
                Log.d("ClaimCameraVM", "onPhotoConfirmed: stay on current step for more photos")
                retake()
            } else {
                Log.d("ClaimCameraVM", "onPhotoConfirmed: advance to next step")
                // false means there is no further step, so the whole flow finishes.
                val moved = flowManager.nextStep()
                if (!moved) {
                    finishFlow()
                }
            }
        }
    }

    fun moveToNextStep() {
        viewModelScope.launch {
            val moved = flowManager.nextStep()
            if (!moved) {
                finishFlow()
            }
        }
    }

    fun cycleFlashMode() {
        // Cycles AUTO to ON to OFF and back to AUTO.
        _flashMode.value = when (_flashMode.value) {
            FlashMode.AUTO -> FlashMode.ON
            FlashMode.ON -> FlashMode.OFF
            FlashMode.OFF -> FlashMode.AUTO
        }
    }

    /**
     * retake 只重置预览状态，回到拍照模式，不影响已保存的照片。
     */
    fun retake() {
        _currentPhoto.value = null
        _description.value = ""
        _cameraMode.value = CameraMode.TAKE_PHOTO
    }

    /**
     * 将当前照片作为新照片保存，并进入下一步。
     */
    fun confirmPhoto(context: Context) {
        // Does nothing when no preview bitmap exists.
        val photo = _currentPhoto.value ?: return
        onPhotoConfirmed(photo, _description.value, context, appendAsNewPhoto = true, advanceToNextStep = true)
    }

    /**
     * Appends the preview as a new photo without advancing, so the step can collect several photos
     * while the limit allows.
     */
    fun addMorePhoto(context: Context) {
        val photo = _currentPhoto.value ?: return
        onPhotoConfirmed(photo, _description.value, context, appendAsNewPhoto = true, advanceToNextStep = false)
    }

    private fun finishFlow() {
        // A record that was never loaded produces an empty map instead of skipping the callback.
        val finalRecord = flowManager.claimRecord.value
        if (finalRecord == null) {
            onConfirm?.invoke(emptyMap())
            return
        }
        try {
            val gson = Gson()
            val json = gson.toJson(finalRecord)
            // The Gson round trip yields plain maps and lists; with untyped targets Gson reads
            // numbers as Double, so an int like photoId arrives as 3.0.
            val processedMap = gson.fromJson(json, MutableMap::class.java) as? Map<String, Any?> ?: emptyMap()
            onConfirm?.invoke(processedMap)
        } catch (e: Exception) {
            e.printStackTrace()
            onConfirm?.invoke(emptyMap()) // Fallback
        }
    }

    fun updateDescription(text: String) {
        _description.value = text
    }

    fun cancel() {
        // Only notifies the owner and resets no state.
        onCancel?.invoke()
    }
}
