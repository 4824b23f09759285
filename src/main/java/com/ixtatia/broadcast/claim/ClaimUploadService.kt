/*
 * Uploads a locally stored claim record and its photos to a web backend in two phases, reusing the
 * login cookies of an embedded WebView. uploadRecord resets stale photo states, then creates the
 * record on the server (phase 1) unless an earlier run already did. It merges the returned photo
 * ids into the local model and then posts every pending photo in parallel (phase 2). Each photo's
 * bytes are shrunk to at most 2000 bytes of JPEG before posting. The record is passed around as an
 * immutable copy, and each state change is saved through ClaimRecordStore while progress is pushed
 * to an optional callback.
 */
package com.ixtatia.broadcast.claim

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import com.ixtatia.broadcast.claim.models.CRPhoto
import com.ixtatia.broadcast.claim.models.ClaimRecordModel
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocks the calling thread for the whole upload, because requests use execute() and phase 2 waits
 * inside runBlocking.
 */
class ClaimUploadService(
    private val claimRecordStore: ClaimRecordStore
) {

    companion object {
        private const val TAG = "ClaimUploadService"
    }

    /**
     * failedCount counts the photos whose phase-2 post failed; those photos are left as WAITING so
     * a later call picks them up again.
     */
    data class UploadResult(
        val record: ClaimRecordModel,
        val failedCount: Int
    )

    /**
     * groupPhotoIds is keyed by local group index, not by the position of the group in the server
     * reply, and holds the server photo ids in reply order.
     */
    private data class CreateResult(
        val recordId: String,
        val groupPhotoIds: Map<Int, List<Int>>
    )

    /**
     * Indices locate the photo inside record.groups[groupIndex].steps[stepIndex].photos, and
     * updatePhotoStatus uses them to write status back to it.
     */
    internal data class UploadTarget(
        val groupIndex: Int,
        val stepIndex: Int,
        val photoIndex: Int,
        val photo: CRPhoto
    )

    fun interface ProgressCallback {
        fun onProgress(progress: Float)
    }

    /**
     * One client serves both phases, including the parallel phase-2 posts.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().build()
    /**
     * Stays null until setProgressCallback is called; while it is null, reportProgress does
     * nothing.
     */
    private var progressCallback: ProgressCallback? = null

    /**
     * Clamps to 0..1, so a rounding overshoot in the phase-2 sum still reports at most 1.
     */
    private fun reportProgress(progress: Float) {
        progressCallback?.onProgress(progress.coerceIn(0f, 1f))
    }

    /**
     * Phase-1 errors (no photos, HTTP failure, missing id, bad JSON) are thrown to the caller.
     * Phase-2 errors are only counted in failedCount.
     */
    fun uploadRecord(
        record: ClaimRecordModel,
        originUrl: String,
        userAgent: String
    ): UploadResult {
        Log.i(TAG, "uploadRecord start: localId=${record.id}, remoteId=${record.recordId}")
        // An UPLOADING state left by an interrupted run becomes WAITING here, and the reset is
        // saved before any network call.
        val retryRecord = normalizeUploadStatusForRetry(record)
        var updatedRecord = claimRecordStore.updateRecord(retryRecord)

        reportProgress(0.02f)
        // Sends the WebView's session cookies for the page, so the server sees the same login. A
        // missing cookie gives an empty string, which later skips the Cookie header.
        val cookies = CookieManager.getInstance().getCookie(originUrl) ?: ""
        // When present, the token is echoed in the X-XSRF-TOKEN header that both phases send.
        val xsrfToken = extractCookieValue(cookies, "XSRF-TOKEN")
        val origin = extractOrigin(originUrl)
        val referer = originUrl
        val acceptLanguage = "zh-CN,zh;q=0.9,en;q=0.8"
        Log.i(TAG, "phase1 context: origin=$origin, referer=$referer, cookieLen=${cookies.length}, hasXsrf=${!xsrfToken.isNullOrBlank()}")
        reportProgress(0.08f)

        reportProgress(0.12f)
        // A record that an earlier run created keeps its server id and photo ids, so a retry sends
        // the photos left there rather than creating a record that lacks those already sent. Phase
        // 1 runs again when a photo to send has no server photo id yet.
        val existingRecordId = updatedRecord.recordId?.takeIf { id ->
            id.isNotBlank() && collectUploadTargets(updatedRecord).all { it.photo.photoId > 0 }
        }
        // With an existing id the map is empty, so mergeCreateResponse keeps the photo ids already
        // stored and only sets recordId again.
        val createResult = existingRecordId?.let { CreateResult(it, emptyMap()) } ?: createClaimRecord(
            record = updatedRecord,
            originUrl = originUrl,
            userAgent = userAgent,
            cookieString = cookies,
            xsrfToken = xsrfToken,
            origin = origin,
            referer = referer,
            acceptLanguage = acceptLanguage
        )
        reportProgress(0.3f)
        Log.i(TAG, "phase1 success: recordId=${createResult.recordId}")

        // The merged ids are saved before phase 2, so a crash after this point still lets the next
        // run skip phase 1.
        updatedRecord = mergeCreateResponse(updatedRecord, createResult)
        updatedRecord = claimRecordStore.updateRecord(updatedRecord)

        // Read again after the merge, so each target carries the new photoId. Photos already
        // UPLOAD_SUCCEED are left out.
        val uploadTargets = collectUploadTargets(updatedRecord)
        // Phase 2 takes 70% of the bar. Example: with 4 targets each success adds 0.175, so 2
        // successes report 0.3 + 0.35 = 0.65. With no targets the unit is 0.7 and no step is used.
        val progressUnit = 0.7f / maxOf(uploadTargets.size, 1)
        var failedCount = 0
        var successCount = 0
        Log.i(TAG, "phase2 start: targets=${uploadTargets.size}")

        // All targets are marked UPLOADING and saved once, before any post starts.
        for (target in uploadTargets) {
            updatedRecord = updatePhotoStatus(
                record = updatedRecord,
                groupIndex = target.groupIndex,
                stepIndex = target.stepIndex,
                photoIndex = target.photoIndex,
                status = "UPLOADING"
            )
        }
        updatedRecord = claimRecordStore.updateRecord(updatedRecord)
        // coroutineScope returns only after every async child has finished, so the awaits below do
        // not wait for any network work. Each child reads updatedRecord as it is when the child
        // runs; the loop below has not run yet at that point.
        val tasks = runBlocking {
            coroutineScope {
                uploadTargets.map { target ->
                    async(Dispatchers.IO) {
                        uploadSinglePhoto(
                            updatedRecord = updatedRecord,
                            target = target,
                            originUrl = originUrl,
                            userAgent = userAgent,
                            cookieString = cookies,
                            xsrfToken = xsrfToken,
                            origin = origin,
                            referer = referer,
                            acceptLanguage = acceptLanguage
                        )
                    }
                }
            }
        }
        // Results are handled in target order, so successCount and the progress value rise by one
        // unit per success. Failures add no progress.
        for ((index, task) in tasks.withIndex()) {
            val target = uploadTargets[index]
            // Every task has already finished, so await only fetches its Boolean.
            val ok = runBlocking { task.await() }
            if (ok) {
                successCount += 1
                reportProgress(0.3f + successCount * progressUnit)
                Log.d(
                    TAG,
                    "phase2 photo success: group=${target.groupIndex}, step=${target.stepIndex}, photo=${target.photoIndex}"
                )
                updatedRecord = updatePhotoStatus(
                    record = updatedRecord,
                    groupIndex = target.groupIndex,
                    stepIndex = target.stepIndex,
                    photoIndex = target.photoIndex,
                    status = "UPLOAD_SUCCEED"
                )
            } else {
                failedCount += 1
                Log.w(
                    TAG,
                    "phase2 photo failed: group=${target.groupIndex}, step=${target.stepIndex}, photo=${target.photoIndex}"
                )
                updatedRecord = updatePhotoStatus(
                    record = updatedRecord,
                    groupIndex = target.groupIndex,
                    stepIndex = target.stepIndex,
                    photoIndex = target.photoIndex,
                    status = "WAITING"
                )
            }
            // Saved after each photo, so the store shows each result as it is handled.
            updatedRecord = claimRecordStore.updateRecord(updatedRecord)
        }

        reportProgress(1f)
        // This final status is set only on the returned copy; the last store write above saved the
        // record before this change.
        updatedRecord = updatedRecord.copy(
            uploadStatus = if (failedCount == 0) "UPLOAD_SUCCEED" else "WAITING"
        )
        Log.i(TAG, "uploadRecord finish: failedCount=$failedCount, finalStatus=${updatedRecord.uploadStatus}")
        return UploadResult(updatedRecord, failedCount)
    }

    /**
     * Builds the create payload from photos that have a uri, skipping groups that have none. It
     * then maps the server's returned groups back to local group indices.
     */
    private fun createClaimRecord(
        record: ClaimRecordModel,
        originUrl: String,
        userAgent: String,
        cookieString: String,
        xsrfToken: String?,
        origin: String,
        referer: String,
        acceptLanguage: String
    ): CreateResult {
        val groupsPayload = JSONArray()
        // groupIndexMap[n] is the local index of the n-th group sent. Example: local groups 0,1,2
        // where group 1 has no uri photo gives [0, 2], so server group 1 maps to local group 2.
        val groupIndexMap = mutableListOf<Int>()
        record.groups.forEachIndexed { groupIndex, group ->
            val photosPayload = JSONArray()
            group.steps.forEach { step ->
                step.photos.forEach { photo ->
                    if (!photo.uri.isNullOrBlank()) {
                        photosPayload.put(
                            JSONObject()
                                .put("title", photo.title)
                                .put("titleEn", JSONObject.NULL)
                                .put("description", photo.description)
                        )
                    }
                }
            }
            // Groups with nothing to upload are not sent at all. That keeps server group positions
            // out of line with local indices, which groupIndexMap corrects.
            if (photosPayload.length() > 0) {
                groupIndexMap.add(groupIndex)
                groupsPayload.put(
                    JSONObject()
                        .put("title", group.title)
                        .put("titleEn", group.titleEn ?: JSONObject.NULL)
                        .put("photos", photosPayload)
                )
            }
        }
        // Thrown when no group in the record has a photo with a uri.
        if (groupsPayload.length() == 0) {
            throw IllegalStateException("没有待上传的照片")
        }
        val payload = JSONObject()
            .put("title", record.title)
            .put("type", record.type)
            .put("groups", groupsPayload)

        val request = Request.Builder()
            .url(claimRecordCreateUrl(originUrl))
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json, text/plain, */*")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("User-Agent", userAgent)
            .header("Accept-Language", acceptLanguage)
            .header("Origin", origin)
            .header("Referer", referer)
        if (cookieString.isNotBlank()) {
            request.header("Cookie", cookieString)
        }
        if (!xsrfToken.isNullOrBlank()) {
            request.header("X-XSRF-TOKEN", xsrfToken)
        }

        val built = request.build()
        // The body is read at most once on each path below.
        val response = client.newCall(built).execute()
        if (!response.isSuccessful) {
            val errBody = response.body?.string().orEmpty()
            Log.w(
                TAG,
                "phase1 failed: code=${response.code}, url=${built.url}, location=${response.header("Location")}, body=${errBody.take(500)}"
            )
            throw IllegalStateException("Phase1 failed: ${response.code}")
        }
        val body = response.body?.string().orEmpty()
        val json = JSONObject(body)
        // A missing or zero id both become "0", which is rejected as a failed create.
        val recordId = json.optInt("id", 0).toString()
        if (recordId == "0") {
            throw IllegalStateException("Phase1 missing record id")
        }
        val groups = json.optJSONArray("groups") ?: JSONArray()
        val groupPhotoIds = mutableMapOf<Int, List<Int>>()
        // Only positions present on both sides are mapped. Extra server groups are ignored, and
        // unmatched local groups get no entry, so they keep their old photo ids.
        val maxGroupCount = minOf(groups.length(), groupIndexMap.size)
        for (cursor in 0 until maxGroupCount) {
            val localGroupIndex = groupIndexMap[cursor]
            val ids = mutableListOf<Int>()
            val serverGroup = groups.optJSONObject(cursor)
            val photos = serverGroup?.optJSONArray("photos") ?: JSONArray()
            for (i in 0 until photos.length()) {
                val p = photos.optJSONObject(i)
                // Entries without a positive photoId are dropped, which moves later ids up one
                // place in the list.
                val photoId = p?.optInt("photoId", 0) ?: 0
                if (photoId > 0) {
                    ids.add(photoId)
                }
            }
            // The list may be shorter than the number of photos sent; mergeCreateResponse keeps
            // the old photoId for the photos past its end.
            groupPhotoIds[localGroupIndex] = ids
        }
        return CreateResult(recordId, groupPhotoIds)
    }

    /**
     * Hands out each group's ids in order to its photos that have a uri, walking steps then
     * photos. This is the same order createClaimRecord used to build the payload.
     */
    private fun mergeCreateResponse(record: ClaimRecordModel, createResult: CreateResult): ClaimRecordModel {
        var updated = record.copy(recordId = createResult.recordId)
        for ((groupIndex, ids) in createResult.groupPhotoIds) {
            val group = updated.groups[groupIndex]
            // The cursor runs across all steps of the group, not per step, because the server
            // returned one flat photo list per group.
            var idCursor = 0
            val newSteps = group.steps.map { step ->
                val newPhotos = step.photos.map { photo ->
                    if (photo.uri.isNullOrBlank()) {
                        photo
                    } else {
                        // Past the end of ids the photo keeps the photoId it had.
                        val id = ids.getOrElse(idCursor) { photo.photoId }
                        idCursor += 1
                        photo.copy(photoId = id)
                    }
                }.toMutableList()
                step.copy(photos = newPhotos)
            }
            val mutableGroups = updated.groups.toMutableList()
            mutableGroups[groupIndex] = group.copy(steps = newSteps)
            updated = updated.copy(groups = mutableGroups)
        }
        return updated
    }

    /**
     * A photo is a target when it has a uri and is not already UPLOAD_SUCCEED. The list follows
     * group, step, photo order.
     */
    private fun collectUploadTargets(record: ClaimRecordModel): List<UploadTarget> {
        val result = mutableListOf<UploadTarget>()
        record.groups.forEachIndexed { groupIndex, group ->
            group.steps.forEachIndexed { stepIndex, step ->
                step.photos.forEachIndexed { photoIndex, photo ->
                    if (!photo.uri.isNullOrBlank() && photo.uploadStatus != "UPLOAD_SUCCEED") {
                        result.add(
                            UploadTarget(
                                groupIndex = groupIndex,
                                stepIndex = stepIndex,
                                photoIndex = photoIndex,
                                photo = photo
                            )
                        )
                    }
                }
            }
        }
        return result
    }

    /**
     * Rebuilds only the path down to one photo and returns a new record; an index out of range
     * throws.
     */
    private fun updatePhotoStatus(
        record: ClaimRecordModel,
        groupIndex: Int,
        stepIndex: Int,
        photoIndex: Int,
        status: String
    ): ClaimRecordModel {
        val groups = record.groups.toMutableList()
        val group = groups[groupIndex]
        val steps = group.steps.toMutableList()
        val step = steps[stepIndex]
        val photos = step.photos.toMutableList()
        photos[photoIndex] = photos[photoIndex].copy(uploadStatus = status)
        steps[stepIndex] = step.copy(photos = photos)
        groups[groupIndex] = group.copy(steps = steps)
        return record.copy(groups = groups)
    }

    /**
     * Returns false instead of throwing. A missing recordId, a photoId of zero or less, a missing
     * uri or file, a failed compression, an I/O error and a non-2xx status all end as false.
     */
    internal fun uploadSinglePhoto(
        updatedRecord: ClaimRecordModel,
        target: UploadTarget,
        originUrl: String,
        userAgent: String,
        cookieString: String,
        xsrfToken: String?,
        origin: String,
        referer: String,
        acceptLanguage: String
    ): Boolean {
        return runCatching {
            val recordId = updatedRecord.recordId ?: throw IllegalStateException("Missing recordId")
            val photoId = target.photo.photoId
            if (photoId <= 0) throw IllegalStateException("Missing photoId")
            val uri = target.photo.uri ?: throw IllegalStateException("Missing uri")
            // The stored uri is resolved by the store to a file path, which may depend on the
            // record as well as the uri.
            val path = claimRecordStore.resolvePhotoAbsolutePath(updatedRecord, uri)
            val file = File(path)
            val fileExists = file.exists()
            val fileSize = if (fileExists) file.length() else -1L
            val url = claimPhotoUploadUrl(originUrl, recordId, photoId)
            Log.i(
                TAG,
                "phase2 file check: group=${target.groupIndex}, step=${target.stepIndex}, photo=${target.photoIndex}, uri=$uri, path=$path, exists=$fileExists, size=$fileSize"
            )
            Log.i(
                TAG,
                "phase2 upload url: $url"
            )
            // Path and size are logged before this check, so a missing file still leaves its
            // resolved path in the log.
            if (!fileExists) {
                throw IllegalStateException("Image not found: $path")
            }
            // Throws when even the smallest size and quality stay over the limit. runCatching
            // turns that into a failed photo.
            val uploadBytes = compressImageUnderLimit(file)
            Log.i(
                TAG,
                "phase2 compressed size: group=${target.groupIndex}, step=${target.stepIndex}, photo=${target.photoIndex}, bytes=${uploadBytes.size}"
            )
            // The part name is file. The file name carries the current time and is always labeled
            // JPEG, since compressImageUnderLimit always produces JPEG.
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    "${System.currentTimeMillis()}_upload.jpg",
                    uploadBytes.toRequestBody("image/jpeg".toMediaType())
                )
                .build()

            val request = Request.Builder()
                .url(url)
                .post(multipart)
                .header("Accept", "*/*")
                .header("User-Agent", userAgent)
                .header("Accept-Language", acceptLanguage)
                .header("Origin", origin)
                .header("Referer", referer)
                .header("Sec-Fetch-Dest", "empty")
                .header("Sec-Fetch-Mode", "same-origin")
                .header("Sec-Fetch-Site", "same-origin")
            if (cookieString.isNotBlank()) {
                request.header("Cookie", cookieString)
            }
            if (!xsrfToken.isNullOrBlank()) {
                request.header("X-XSRF-TOKEN", xsrfToken)
            }
            val built = request.build()
            val response = client.newCall(built).execute()
            if (!response.isSuccessful) {
                val errBody = response.body?.string().orEmpty()
                Log.w(
                    TAG,
                    "phase2 http failed: code=${response.code}, url=${built.url}, body=${errBody.take(500)}"
                )
                false
            } else {
                Log.i(TAG, "phase2 http success: code=${response.code}, url=${built.url}")
                // The body is not read, so the response is closed to free its connection.
                response.close()
                true
            }
        }.onFailure { error ->
            Log.w(
                TAG,
                "phase2 request exception: group=${target.groupIndex}, step=${target.stepIndex}, photo=${target.photoIndex}, msg=${error.message}"
            )
        }.getOrDefault(false)
    }

    /**
     * Splits a Cookie header string on ';' and returns the value after "key=". A missing key or a
     * blank value gives null.
     */
    private fun extractCookieValue(cookieString: String, key: String): String? {
        val parts = cookieString.split(";").map { it.trim() }
        // The match uses the prefix with '=', so a cookie whose name only starts with key is not
        // taken.
        val raw = parts.firstOrNull { it.startsWith("$key=") } ?: return null
        val value = raw.removePrefix("$key=")
        return value.ifBlank { null }
    }

    private fun extractOrigin(originUrl: String): String {
        val uri = Uri.parse(originUrl)
        return "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
    }

    /**
     * Leaves UPLOAD_SUCCEED photos untouched and sets every other photo, and the record, to
     * WAITING.
     */
    private fun normalizeUploadStatusForRetry(record: ClaimRecordModel): ClaimRecordModel {
        val groups = record.groups.map { group ->
            group.copy(
                steps = group.steps.map { step ->
                    step.copy(
                        photos = step.photos.map { photo ->
                            if (photo.uploadStatus == "UPLOAD_SUCCEED") {
                                photo
                            } else {
                                photo.copy(uploadStatus = "WAITING")
                            }
                        }.toMutableList()
                    )
                }
            )
        }
        return record.copy(uploadStatus = "WAITING", groups = groups)
    }

    /**
     * The endpoint uses the origin of the page URL, with its path and query dropped.
     */
    private fun claimRecordCreateUrl(originUrl: String): String {
        val uri = Uri.parse(originUrl)
        val base = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
        return "$base/api/claim-cam/claim-record"
    }

    /**
     * recordId and photoId are placed into the path unencoded.
     */
    private fun claimPhotoUploadUrl(originUrl: String, recordId: String, photoId: Int): String {
        val uri = Uri.parse(originUrl)
        val base = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
        return "$base/api/claim-cam/claim-record/$recordId/claim-photo/$photoId"
    }

    /**
     * Tries full size at quality 85 first. It then walks sizes from largest to smallest and, for
     * each size, qualities from highest to lowest, and returns the first JPEG of at most 2000
     * bytes.
     */
    private fun compressImageUnderLimit(imageFile: File): ByteArray {
        val target = 2000
        val original = BitmapFactory.decodeFile(imageFile.absolutePath)
            ?: throw IllegalStateException("Image decode failed")
        return try {
            val initialBytes = compressToJpeg(original, original.width, original.height, quality = 0.85f)
            // Returning from inside try still runs the finally block, so the decoded bitmap is
            // recycled on every exit.
            if (initialBytes.size <= target) return initialBytes
            var bestBytes: ByteArray? = null
            var best = Long.MAX_VALUE

            // The first pair that fits wins, so a larger size at low quality is preferred over a
            // smaller size at higher quality.
            val sideCandidates = listOf(1024, 720, 512, 384, 256, 192, 128, 96, 64, 48, 32, 24, 16)
            val qualityCandidates = listOf(0.50f, 0.35f, 0.25f, 0.18f, 0.12f, 0.08f, 0.05f, 0.03f, 0.02f, 0.01f)
            for (side in sideCandidates) {
                val (w, h) = scaleDimensions(original.width, original.height, side)
                for (quality in qualityCandidates) {
                    val current = compressToJpeg(original, w, h, quality)
                    // best and bestBytes are used only to report the smallest size reached in the
                    // error below.
                    if (current.size < best) {
                        best = current.size.toLong()
                        bestBytes = current
                    }
                    if (current.size <= target) {
                        return current
                    }
                }
            }
            throw IllegalStateException("Image still exceeds 2KB after compression: min=${bestBytes?.size ?: -1}B")
        } finally {
            if (!original.isRecycled) {
                original.recycle()
            }
        }
    }

    /**
     * Scales both sides by one ratio so the longer side equals maxLongSide, and never scales up.
     * Example: 4000x3000 with 1024 gives ratio 0.256 and 1024x768.
     */
    private fun scaleDimensions(origW: Int, origH: Int, maxLongSide: Int): Pair<Int, Int> {
        val longSide = maxOf(origW, origH)
        if (longSide <= maxLongSide) return origW to origH
        val ratio = maxLongSide.toFloat() / longSide.toFloat()
        // toInt truncates, so a very thin image can get a side of 0.
        return (origW * ratio).toInt() to (origH * ratio).toInt()
    }

    /**
     * quality is 0..1 and becomes Bitmap's 0..100 scale. Example: 0.35f gives 35.
     */
    private fun compressToJpeg(bitmap: Bitmap, width: Int, height: Int, quality: Float): ByteArray {
        val scaled = if (width == bitmap.width && height == bitmap.height) {
            bitmap
        } else {
            // Uses filtered scaling; the result is a separate bitmap and is recycled after
            // encoding.
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, (quality * 100).toInt(), out)
        // The caller's bitmap is never recycled here; compressImageUnderLimit recycles it once all
        // attempts are done.
        if (scaled !== bitmap) {
            scaled.recycle()
        }
        return out.toByteArray()
    }

    /**
     * Passing null stops progress reports.
     */
    fun setProgressCallback(callback: ProgressCallback?) {
        progressCallback = callback
    }
}
