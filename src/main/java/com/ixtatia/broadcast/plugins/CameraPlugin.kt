/*
 * Bridges web-page calls into native claim-record storage and into camera, gallery, QR-scan and
 * upload screens, and answers each call by its callbackId through the bridge. handle sends a
 * method name to a private handler. Quick handlers reply at once; handlers that launch a screen
 * store the callbackId in a field, and the host activity later passes the screen's result to
 * handleCameraResult, handleQRScanResult or handleClaimUploadResult, which reply and clear it.
 * currentRecordId and currentGroupTitle carry the selected record and group between calls, so
 * later calls can omit ids. Records go out as JSONObjects built by mapToJsonObject and into
 * intents as maps built by jsonObjectToMap.
 */
package com.ixtatia.broadcast.plugins

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.ixtatia.broadcast.WebAppInterface
import com.ixtatia.broadcast.WebViewActivity
import com.ixtatia.broadcast.camera.CameraActivity
import com.ixtatia.broadcast.camera.QRScanActivity
import com.ixtatia.broadcast.claim.ClaimCameraFlowActivity
import com.ixtatia.broadcast.claim.ClaimCameraTestActivity
import com.ixtatia.broadcast.claim.ClaimImagePreviewActivity
import com.ixtatia.broadcast.claim.ClaimRecordStore
import com.ixtatia.broadcast.claim.ClaimUploadActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

import java.io.File

/**
 * The pending callback fields and the current selection live on the instance, so a result handler
 * only finds its callback when it is called on the same instance that launched the screen.
 */
class CameraPlugin(private val bridge: WebAppInterface) : MBBPlugin {

    companion object {
        private const val TAG = "CameraPlugin"
    }

    /**
     * Built once from the bridge's context; every record handler reads it, and the camera and
     * upload result handlers upsert into it.
     */
    private val claimRecordStore = ClaimRecordStore(bridge.context)
    /**
     * Selected record id, set by create, open and openClaimGroup and by each upserting result
     * handler, and cleared only when that same record is deleted. It is the default id for
     * openClaimGroup and uploadClaimRecord, and the base for resolving relative photo paths in
     * previewClaimImage.
     */
    private var currentRecordId: String? = null
    /**
     * Set only by openClaimGroup and cleared with its record on delete. While it is set, a
     * claim-flow result emits ClaimGroupFinished for the group with this title. It is not reset
     * after that event, so later flows for the same record emit it again.
     */
    private var currentGroupTitle: String? = null

    /**
     * Returns false for an unknown method, so the caller knows no reply was sent. Every known
     * method returns true, whether its reply is immediate or deferred to a result handler.
     */
    override fun handle(method: String, params: JSONObject, callbackId: String): Boolean {
        when (method) {
            "getClaimRecord" -> getClaimRecord(callbackId)
            "createClaimRecord" -> createClaimRecord(params, callbackId)
            "deleteClaimRecord" -> deleteClaimRecord(params, callbackId)
            "openClaimRecord" -> openClaimRecord(params, callbackId)
            "openClaimGroup" -> openClaimGroup(params, callbackId)
            "uploadClaimRecord" -> uploadClaimRecord(params, callbackId)
            "goClaimHome" -> goClaimHome(callbackId)
            "previewClaimImage" -> previewClaimImage(params, callbackId)
            "openCamera" -> {
                // Any mediaType other than "video" takes the photo path; openCamera turns empty
                // step texts into null extras.
                val mediaType = params.optString("mediaType", "image")
                val stepTitle = params.optString("stepTitle", "")
                val stepDescription = params.optString("stepDescription", "")
                openCamera(mediaType, stepTitle, stepDescription, callbackId)
            }
            "openGallery" -> {
                val mediaType = params.optString("mediaType", "image")
                openGallery(mediaType, callbackId)
            }
            "openClaimTest" -> openClaimTest(callbackId)
            "scanQRCode" -> scanQRCode(callbackId)
            else -> return false
        }
        return true
    }

    /**
     * Replies with one object keyed by record id, each value being that record's map converted by
     * mapToJsonObject. With no records the reply is an empty object.
     */
    private fun getClaimRecord(callbackId: String) {
        val records = claimRecordStore.getAllRecords()
        val json = JSONObject()
        records.forEach { (id, record) ->
            json.put(id, mapToJsonObject(claimRecordStore.toAnyMap(record)))
        }
        bridge.sendSuccess(callbackId, json)
    }

    private fun createClaimRecord(params: JSONObject, callbackId: String) {
        // Any exception from the store becomes an error reply carrying its message. On success the
        // returned record becomes the current one.
        runCatching {
            claimRecordStore.upsertRecordFromParams(params)
        }.onSuccess { record ->
            currentRecordId = record.id
            bridge.sendSuccess(callbackId, mapToJsonObject(claimRecordStore.toAnyMap(record)))
        }.onFailure {
            bridge.sendError(callbackId, "createClaimRecord failed: ${it.message}")
        }
    }

    private fun deleteClaimRecord(params: JSONObject, callbackId: String) {
        val id = params.optString("id", "")
        if (id.isBlank()) {
            bridge.sendError(callbackId, "Missing id")
            return
        }
        // False means no record had that id, which is reported as an error rather than a success.
        val deleted = claimRecordStore.deleteRecord(id)
        if (!deleted) {
            bridge.sendError(callbackId, "Record not found: $id")
            return
        }
        // The selection is cleared only when the deleted record was the selected one, so deleting
        // another record keeps the current group.
        if (currentRecordId == id) {
            currentRecordId = null
            currentGroupTitle = null
        }
        bridge.sendSuccess(callbackId, JSONObject().put("id", id))
    }

    private fun openClaimRecord(params: JSONObject, callbackId: String) {
        // record_id wins over id; when both are missing, the blank fallback is rejected below.
        val recordId = params.optString("record_id", params.optString("id", ""))
        if (recordId.isBlank()) {
            bridge.sendError(callbackId, "Missing record_id")
            return
        }

        val record = claimRecordStore.getRecord(recordId)
        if (record == null) {
            bridge.sendError(callbackId, "Record not found: $recordId")
            return
        }

        currentRecordId = record.id
        val response = mapToJsonObject(claimRecordStore.toAnyMap(record))
        // The event goes out before the success reply and carries the same JSONObject, so
        // listeners get the record even if the caller ignores the reply.
        bridge.triggerEvent("ClaimRecordData", response)
        bridge.sendSuccess(callbackId, response)
    }

    private fun openClaimGroup(params: JSONObject, callbackId: String) {
        // Without an explicit id the selected record is used, so after openClaimRecord the page
        // can pass only group_title.
        val recordId = params.optString("id", currentRecordId ?: "")
        if (recordId.isBlank()) {
            bridge.sendError(callbackId, "Missing record id, call openClaimRecord first")
            return
        }

        val record = claimRecordStore.getRecord(recordId)
        if (record == null) {
            bridge.sendError(callbackId, "Record not found: $recordId")
            return
        }

        val groupTitle = params.optString("group_title", "")
        if (groupTitle.isBlank()) {
            bridge.sendError(callbackId, "Missing group_title")
            return
        }

        // Titles must match exactly and the first match wins; for groups titled Front and Rear,
        // group_title Rear gives index 1.
        val targetGroupIndex = record.groups.indexOfFirst { it.title == groupTitle }
        if (targetGroupIndex < 0) {
            bridge.sendError(callbackId, "Group not found: $groupTitle")
            return
        }

        currentRecordId = record.id
        currentGroupTitle = groupTitle

        val extras = JSONObject()
        extras.put("record", mapToJsonObject(claimRecordStore.toAnyMap(record)))
        extras.put("targetGroupIndex", targetGroupIndex)
        // Title and description are empty, so only record and targetGroupIndex reach the flow's
        // params. The reply waits for handleCameraResult.
        launchClaimCameraFlowActivity("", "", extras, callbackId)
    }

    /**
     * Pending callback for the upload screen, answered and cleared by handleClaimUploadResult. A
     * second upload started before the first result arrives replaces it.
     */
    private var uploadClaimCallback: String? = null

    private fun uploadClaimRecord(params: JSONObject, callbackId: String) {
        val recordId = params.optString("id", currentRecordId ?: "")
        if (recordId.isBlank()) {
            bridge.sendError(callbackId, "Missing id")
            return
        }

        val record = claimRecordStore.getRecord(recordId)
        if (record == null) {
            bridge.sendError(callbackId, "Record not found: $recordId")
            return
        }

        uploadClaimCallback = callbackId
        // The URL and user agent are read inside a coroutine on the main dispatcher. The callback
        // is stored before the launch, so the blank-URL branch has to clear it again before
        // sending the error.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            val originUrl = bridge.currentWebUrl().orEmpty()
            if (originUrl.isBlank()) {
                uploadClaimCallback = null
                bridge.sendError(callbackId, "Cannot resolve origin URL for upload")
                return@launch
            }
            val userAgent = bridge.currentUserAgent()
            Log.i(TAG, "launch claim upload page: recordId=$recordId")
            val intent = Intent(bridge.context, ClaimUploadActivity::class.java).apply {
                putExtra("extra_record_id", recordId)
                putExtra("extra_origin_url", originUrl)
                putExtra("extra_user_agent", userAgent)
            }
            // No reply is sent here; the upload screen's result comes back through
            // handleClaimUploadResult.
            bridge.mediaCapableActivity.launchClaimUpload(intent)
        }
    }

    private fun goClaimHome(callbackId: String) {
        // The event fires before the hosting screen may close. The activity is finished only when
        // it is a WebViewActivity, and success is sent either way.
        bridge.triggerEvent("GoClaimHome", null)
        val activity = bridge.mediaCapableActivity
        if (activity is WebViewActivity) {
            activity.finish()
        }
        bridge.sendSuccess(callbackId, JSONObject())
    }

    private fun previewClaimImage(params: JSONObject, callbackId: String) {
        val urlsValue = params.opt("urls")
        // Accepts urls as a JSONArray or as a string holding one, such as the string ["a.jpg"].
        // Anything that cannot be parsed counts as empty.
        fun toJsonArray(value: Any?): JSONArray {
            return when (value) {
                is JSONArray -> value
                is String -> {
                    runCatching { JSONArray(value) }.getOrElse { JSONArray() }
                }
                else -> JSONArray()
            }
        }

        val sourceArray: JSONArray = toJsonArray(urlsValue)
        if (sourceArray.length() == 0) {
            bridge.sendError(callbackId, "urls is empty")
            return
        }

        val normalizedList = ArrayList<String>()
        val currentRecord = currentRecordId?.let { claimRecordStore.getRecord(it) }
        val length = sourceArray.length()
        for (i in 0 until length) {
            val raw = sourceArray.optString(i, "")
            if (raw.isBlank()) continue
            val normalized = when {
                raw.startsWith("http://") || raw.startsWith("https://") || raw.startsWith("file://") -> raw
                currentRecord != null -> {
                    val abs = claimRecordStore.resolvePhotoAbsolutePath(currentRecord, raw)
                    "file://$abs"
                }
                else -> raw
            }
            normalizedList.add(normalized)
        }
        if (normalizedList.isEmpty()) {
            bridge.sendError(callbackId, "No valid urls")
            return
        }

        // Clamped into the list, which cannot be empty here: with 3 urls, current 7 gives 2 and -1
        // gives 0.
        val current = params.optInt("current", 0).coerceIn(0, normalizedList.lastIndex)
        val intent = Intent(bridge.context, ClaimImagePreviewActivity::class.java).apply {
            putStringArrayListExtra("extra_urls", normalizedList)
            putExtra("extra_current_index", current)
        }
        bridge.mediaCapableActivity.startActivity(intent)
        bridge.sendSuccess(callbackId, JSONObject().put("opened", true))
    }

    private fun openGallery(mediaType: String, callbackId: String) {
        val activity = bridge.mediaCapableActivity

        // These handlers sit on the shared activity and replace any set by an earlier gallery or
        // video request, so only the latest request receives the pick result.
        activity.onMediaResult = { uri ->
            handleMediaSelection(uri, callbackId)
        }
        activity.onError = { error ->
            bridge.sendError(callbackId, error)
        }

        if (mediaType == "video") {
            activity.pickMediaLauncher.launch("video/*")
        } else {
            activity.pickMediaLauncher.launch("image/*")
        }
    }

    private fun openCamera(mediaType: String, stepTitle: String, stepDescription: String, callbackId: String) {
        if (mediaType == "video") {
            launchVideoRecorder(callbackId)
        } else {
            // This shares cameraCallback with the claim flow; the photo result is answered by
            // handleCameraResult through its single-photo branch, and a later launch of either
            // screen replaces the stored id.
            cameraCallback = callbackId
            val intent = Intent(bridge.context, CameraActivity::class.java)
                .putExtra(CameraActivity.EXTRA_STEP_TITLE, stepTitle.takeIf { it.isNotEmpty() })
                .putExtra(CameraActivity.EXTRA_STEP_DESCRIPTION, stepDescription.takeIf { it.isNotEmpty() })
            bridge.mediaCapableActivity.launchClaimFlow(intent)
        }
    }

    private var cameraCallback: String? = null

    /**
     * Packs the flow's inputs into one HashMap extra. A key is added only when its value is
     * present, so a missing title, overlayUrl, record or index is absent from the map rather than
     * empty.
     */
    private fun launchClaimCameraFlowActivity(stepTitle: String, stepDescription: String, extras: JSONObject?, callbackId: String) {
        cameraCallback = callbackId

        val intent = Intent(bridge.context, ClaimCameraFlowActivity::class.java)

        val params = HashMap<String, Any>()
        if (stepTitle.isNotEmpty()) {
            params["stepTitle"] = stepTitle
        }
        if (stepDescription.isNotEmpty()) {
            params["stepDescription"] = stepDescription
        }
        if (extras != null) {
            val overlayUrl = extras.optString("overlayUrl", "")
            if (overlayUrl.isNotEmpty()) {
                params["overlayUrl"] = overlayUrl
            }
            val recordJson = extras.optJSONObject("record")
            if (recordJson != null) {
                params["record"] = jsonObjectToMap(recordJson)
            }
            if (extras.has("targetGroupIndex")) {
                params["targetGroupIndex"] = extras.getInt("targetGroupIndex")
            }
        }

        intent.putExtra("extra_params", params)

        bridge.mediaCapableActivity.launchClaimFlow(intent)
    }

    /**
     * Converts nested JSON into HashMap and ArrayList values for an intent extra. Objects inside
     * arrays are converted, but an array inside an array stays a JSONArray, and JSONObject.NULL
     * values are kept as they are.
     */
    private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any> {
        val map = HashMap<String, Any>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            when (val value = jsonObject.get(key)) {
                is JSONObject -> map[key] = jsonObjectToMap(value)
                is JSONArray -> {
                    val list = ArrayList<Any>()
                    for (i in 0 until value.length()) {
                        val item = value.get(i)
                        list.add(if (item is JSONObject) jsonObjectToMap(item) else item)
                    }
                    map[key] = list
                }
                else -> map[key] = value
            }
        }
        return map
    }

    private fun launchVideoRecorder(callbackId: String) {
        val activity = bridge.mediaCapableActivity

        // If permission is already granted the recorder starts at once; otherwise the request's
        // grant callback starts it and a denial sends the error.
        if (ContextCompat.checkSelfPermission(bridge.context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchVideoRecorderInternal(callbackId)
        } else {
            activity.requestCameraPermission(
                { launchVideoRecorderInternal(callbackId) },
                { bridge.sendError(callbackId, "Camera permission denied") }
            )
        }
    }

    private fun launchVideoRecorderInternal(callbackId: String) {
        val activity = bridge.mediaCapableActivity
        // The callback id is captured in these closures rather than in a field, so a recorded
        // video returns through handleMediaSelection just like a gallery pick.
        activity.onMediaResult = { uri -> handleMediaSelection(uri, callbackId) }
        activity.onError = { error -> bridge.sendError(callbackId, error) }

        try {
            // A content URI for a new temp file in cacheDir is made through the app's FileProvider
            // authority. It is stored on the activity and then passed to the capture launcher, and
            // any failure here becomes a Camera error reply.
            val videoFile = File.createTempFile("video_", ".mp4", bridge.context.cacheDir)
            val videoUri = FileProvider.getUriForFile(
                bridge.context,
                "${bridge.context.packageName}.fileprovider",
                videoFile
            )
            activity.setCurrentMediaUri(videoUri)
            activity.captureVideoLauncher.launch(videoUri)
        } catch (e: Exception) {
            bridge.sendError(callbackId, "Camera error: ${e.message}")
        }
    }

    /**
     * Reads a picked or recorded media URI and replies with a one-element array holding its Base64
     * bytes, size, file type, media type and, for images, pixel size.
     */
    private fun handleMediaSelection(uri: Uri, callbackId: String) {
        try {
            val inputStream = bridge.context.contentResolver.openInputStream(uri)
            // At most one byte past the 20 MB limit is read, so a larger file is reported below
            // without being loaded whole.
            val bytes = inputStream?.source()?.buffer()?.let { it.request(20971521L); it.buffer.readByteArray() }
            inputStream?.close()

            bytes?.let {
                // 20 MB limit
                if (it.size > 20971520) {
                    bridge.sendError(callbackId, "File too large (Max 20MB)")
                    return
                }

                val base64 = Base64.encodeToString(it, Base64.NO_WRAP)
                val mimeType = bridge.context.contentResolver.getType(uri) ?: "application/octet-stream"
                val isVideo = mimeType.startsWith("video")

                // Common types get short names; anything else uses the MIME subtype. For example,
                // image/jpeg gives jpg, image/webp gives webp and video/quicktime gives quicktime.
                val fileType = when {
                    mimeType.contains("jpeg") || mimeType.contains("jpg") -> "jpg"
                    mimeType.contains("png") -> "png"
                    mimeType.contains("mp4") -> "mp4"
                    mimeType.contains("mov") -> "mov"
                    else -> mimeType.substringAfter("/")
                }

                val result = JSONObject()
                result.put("base64", base64)
                result.put("fileSize", it.size)
                result.put("fileType", fileType)
                // type is image for every non-video MIME type, including the octet-stream
                // fallback.
                result.put("type", if (isVideo) "video" else "image")

                if (!isVideo) {
                    try {
                        // The full bitmap is decoded only to read its size, and recycle frees its
                        // pixels right after. Bytes that cannot be decoded give null, so width and
                        // height are simply left out.
                        val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                        if (bitmap != null) {
                            result.put("width", bitmap.width)
                            result.put("height", bitmap.height)
                            bitmap.recycle()
                        }
                    } catch (e: Exception) {
                        // dimensions are optional; decode errors are ignored
                    }
                }

                val mediaArray = JSONArray()
                mediaArray.put(result)
                bridge.sendSuccess(callbackId, mediaArray)
            }
        } catch (e: Exception) {
            bridge.sendError(callbackId, "Failed to read file: ${e.message}")
        }
    }

    /**
     * Set only once the scanner actually launches, so a permission denial replies without leaving
     * a callback pending.
     */
    private var scanQRCodeCallback: String? = null

    private fun scanQRCode(callbackId: String) {
        val activity = bridge.mediaCapableActivity
        if (ContextCompat.checkSelfPermission(bridge.context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchQRScanner(callbackId)
        } else {
            activity.requestCameraPermission(
                { launchQRScanner(callbackId) },
                { bridge.sendError(callbackId, "Camera permission denied") }
            )
        }
    }

    private fun launchQRScanner(callbackId: String) {
        scanQRCodeCallback = callbackId
        val intent = Intent(bridge.context, QRScanActivity::class.java)
        bridge.mediaCapableActivity.launchQRScan(intent)
    }

    /**
     * Replies as soon as the activity starts, without waiting for any result from it; a failure to
     * start becomes an error reply.
     */
    private fun openClaimTest(callbackId: String) {
        try {
            val intent = Intent(bridge.context, ClaimCameraTestActivity::class.java)
            bridge.context.startActivity(intent)
            val result = JSONObject()
            result.put("message", "Test activity opened")
            bridge.sendSuccess(callbackId, result)
        } catch (e: Exception) {
            bridge.sendError(callbackId, "Failed to open test activity: ${e.message}")
        }
    }

    /**
     * The stored callback is cleared before replying, so a duplicate or stray result is ignored. A
     * scanned result without the scan_result extra still counts as a failure, and any code other
     * than the two known ones is a generic failure.
     */
    fun handleQRScanResult(resultCode: Int, data: Intent?) {
        val callbackId = scanQRCodeCallback ?: return
        scanQRCodeCallback = null

        when (resultCode) {
            QRScanActivity.RESULT_SCANNED -> {
                val result = data?.getStringExtra("scan_result")
                if (result != null) {
                    val responseObj = JSONObject()
                    responseObj.put("data", result)
                    bridge.sendSuccess(callbackId, responseObj)
                } else {
                    bridge.sendError(callbackId, "Scan failed: no result")
                }
            }

            QRScanActivity.RESULT_SCAN_CANCELLED -> bridge.sendError(callbackId, "Scan cancelled")
            else -> bridge.sendError(callbackId, "Scan failed")
        }
    }

    /**
     * Answers the callback stored by launchClaimCameraFlowActivity or openCamera and clears it
     * first, so each request is answered at most once. A result with no stored callback is dropped.
     */
    fun handleCameraResult(resultCode: Int, data: Intent?) {
        val callbackId = cameraCallback ?: return
        cameraCallback = null

        // Any code other than RESULT_OK, including a cancel, ends the request with an error; the
        // stored callback is already cleared.
        if (resultCode != android.app.Activity.RESULT_OK) {
            bridge.sendError(callbackId, "Camera cancelled")
            return
        }

        // Claim-flow results arrive as a serialized map under result_data, and the typed lookup is
        // used from API 33. A missing or non-map extra gives null, and the single-photo branch
        // below is tried instead.
        val dataMap = data?.let { intent ->
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getSerializableExtra(
                    "result_data",
                    HashMap::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("result_data")
            }
        } as? Map<String, Any>

        if (dataMap != null) {
            try {
                val record = claimRecordStore.upsertRecordFromMap(dataMap)
                currentRecordId = record.id
                val result = mapToJsonObject(claimRecordStore.toAnyMap(record))

                // Runs only after a flow opened through openClaimGroup and reports that group's
                // steps with their titles, statuses and photo maps. No event is sent if the record
                // no longer has a group with that title.
                currentGroupTitle?.let { groupTitle ->
                    val claimGroup = record.groups.firstOrNull { it.title == groupTitle }
                    if (claimGroup != null) {
                        val finished = JSONObject()
                        finished.put("group_title", groupTitle)
                        val claimSteps = claimGroup.steps.map { step ->
                            mapOf(
                                "title" to step.title,
                                "status" to step.status,
                                "photos" to step.photos.map { claimRecordStore.toAnyMap(it) }
                            )
                        }
                        finished.put("steps", mapToJsonArray(claimSteps))
                        bridge.triggerEvent("ClaimGroupFinished", finished)
                    }
                }

                // The success reply carries the whole upserted record, whether or not the group
                // event was sent.
                bridge.sendSuccess(callbackId, result)
            } catch (e: Exception) {
                bridge.sendError(callbackId, "Failed to process claim result: ${e.message}")
            }
            return
        }

        // CameraActivity hands back the photo's file, which is read here: a Base64 extra of a
        // full-size photo would not fit in the result's binder transaction. An unreadable file
        // counts as no result.
        val imageBase64 = data?.getStringExtra("image_base64") ?: data?.getStringExtra("image_uri")
            ?.let { runCatching { Base64.encodeToString(File(Uri.parse(it).path!!).readBytes(), Base64.NO_WRAP) }.getOrNull() }
        if (data != null && imageBase64 != null) {
            try {
                // Missing extras default to 0, and on this path fileType is always jpg.
                val width = data.getIntExtra("image_width", 0)
                val height = data.getIntExtra("image_height", 0)
                val fileSize = data.getIntExtra("file_size", 0)

                val result = JSONObject()
                result.put("base64", imageBase64)
                result.put("width", width)
                result.put("height", height)
                result.put("fileSize", fileSize)
                result.put("fileType", "jpg")
                result.put("type", "image")

                val mediaArray = JSONArray()
                mediaArray.put(result)
                bridge.sendSuccess(callbackId, mediaArray)
            } catch (e: Exception) {
                bridge.sendError(callbackId, "Failed to process image: ${e.message}")
            }
        } else {
            bridge.sendError(callbackId, "Camera failed: no result")
        }
    }

    /**
     * There are three outcomes. A non-OK code or no data is an error. A result_cancelled flag is a
     * success with cancelled set to true, so the page can tell a user cancel apart. Otherwise the
     * returned record JSON is stored and sent back.
     */
    fun handleClaimUploadResult(resultCode: Int, data: Intent?) {
        val callbackId = uploadClaimCallback ?: return
        uploadClaimCallback = null

        Log.i(TAG, "claim upload result: resultCode=$resultCode")
        if (resultCode != android.app.Activity.RESULT_OK || data == null) {
            Log.w(TAG, "claim upload cancelled or no data")
            bridge.sendError(callbackId, "Upload cancelled")
            return
        }

        if (data.getBooleanExtra("result_cancelled", false)) {
            Log.i(TAG, "claim upload cancelled by user")
            bridge.sendSuccess(callbackId, JSONObject().put("cancelled", true))
            return
        }

        val json = data.getStringExtra("result_record_json")
        if (json.isNullOrBlank()) {
            bridge.sendError(callbackId, "uploadClaimRecord failed: missing upload result")
            return
        }
        Log.i(TAG, "claim upload payload received: length=${json.length}")
        runCatching {
            // The JSON is turned into a map first, so it reaches upsertRecordFromMap in the same
            // form as the claim flow's result_data.
            val map = jsonObjectToMap(JSONObject(json))
            val record = claimRecordStore.upsertRecordFromMap(map)
            currentRecordId = record.id
            mapToJsonObject(claimRecordStore.toAnyMap(record))
        }.onSuccess {
            Log.i(TAG, "claim upload callback success: recordId=$currentRecordId")
            bridge.sendSuccess(callbackId, it)
        }.onFailure {
            Log.e(TAG, "claim upload callback failed", it)
            bridge.sendError(callbackId, "uploadClaimRecord failed: ${it.message}")
        }
    }

    /**
     * Keys become strings through toString. Maps nest recursively and maps inside lists are
     * converted, but a list inside a list goes into the JSONArray unchanged.
     */
    private fun mapToJsonObject(map: Map<*, *>): JSONObject {
        val result = JSONObject()
        map.forEach { (key, value) ->
            when (value) {
                is Map<*, *> -> result.put(key.toString(), mapToJsonObject(value))
                is List<*> -> {
                    val arr = JSONArray()
                    value.forEach { item ->
                        when (item) {
                            is Map<*, *> -> arr.put(mapToJsonObject(item))
                            else -> arr.put(item)
                        }
                    }
                    result.put(key.toString(), arr)
                }
                else -> result.put(key.toString(), value)
            }
        }
        return result
    }

    /**
     * Recurses into both maps and lists, so nested lists inside the list convert as well; the step
     * list built in handleCameraResult goes through here.
     */
    private fun mapToJsonArray(list: List<*>): JSONArray {
        val result = JSONArray()
        list.forEach { item ->
            when (item) {
                is Map<*, *> -> result.put(mapToJsonObject(item))
                is List<*> -> result.put(mapToJsonArray(item))
                else -> result.put(item)
            }
        }
        return result
    }
}
