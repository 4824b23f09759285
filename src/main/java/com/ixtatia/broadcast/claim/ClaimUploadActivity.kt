/*
 * Uploads one stored claim record and reports the outcome to the calling activity. onCreate reads
 * the record id, origin URL and user agent from the intent, loads the record, then
 * checkNetworkAndStart either uploads at once, shows a failure, or asks the user about a non-WiFi
 * network, offering to wait for WiFi through a network callback. startUpload runs
 * ClaimUploadService off the main thread, streams its progress into renderState, saves the
 * returned record and switches to the success or failure view. renderState is where the `state`
 * field changes, and the primary button acts on that field, while isUploading, waitingForWifi and
 * networkCallback keep uploads and WiFi waiting from overlapping.
 */
package com.ixtatia.broadcast.claim

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixtatia.broadcast.R
import com.ixtatia.broadcast.claim.models.ClaimRecordModel
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClaimUploadActivity : AppCompatActivity() {

    /**
     * The four screens renderState can draw; the current one also decides what the primary button
     * does in onPrimaryClicked.
     */
    private enum class UploadContentState {
        WAITING_WIFI,
        PROGRESS,
        SUCCESS,
        FAILURE
    }

    private lateinit var claimRecordStore: ClaimRecordStore
    private lateinit var claimUploadService: ClaimUploadService

    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var detailText: TextView
    private lateinit var progressText: TextView
    private lateinit var iconText: TextView
    private lateinit var badgeText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var primaryButton: Button
    private lateinit var secondaryButton: Button

    private val gson = Gson()

    /**
     * Null until onCreate loads it; replaced after each upload by the copy updateRecord returns,
     * so the success badge and the returned JSON use the uploaded version.
     */
    private var record: ClaimRecordModel? = null
    private var originUrl: String = ""
    private var userAgent: String = ""

    /**
     * True from the start of startUpload until its coroutine's finally block; it blocks back
     * navigation and a second concurrent upload.
     */
    private var isUploading = false
    /**
     * Set only while the user chose to wait for WiFi; the network callback starts an upload only
     * while this is true.
     */
    private var waitingForWifi = false
    private var uploadJob: Job? = null
    private var state: UploadContentState = UploadContentState.PROGRESS
    /**
     * Non-null exactly while a callback is registered, which lets startWifiMonitoring skip
     * duplicate registration and stopWifiMonitoring do nothing when none is active.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_upload)

        // The store and service are built before the intent checks, so onDestroy can still use the
        // service when onCreate finishes early.
        claimRecordStore = ClaimRecordStore(this)
        claimUploadService = ClaimUploadService(claimRecordStore)

        titleText = findViewById(R.id.tvUploadTitle)
        statusText = findViewById(R.id.tvUploadStatus)
        detailText = findViewById(R.id.tvUploadDetail)
        progressText = findViewById(R.id.tvUploadProgress)
        iconText = findViewById(R.id.tvUploadIconText)
        badgeText = findViewById(R.id.tvUploadBadge)
        progressBar = findViewById(R.id.pbUpload)
        primaryButton = findViewById(R.id.btnPrimary)
        secondaryButton = findViewById(R.id.btnSecondary)

        primaryButton.setOnClickListener { onPrimaryClicked() }
        secondaryButton.setOnClickListener { onSecondaryClicked() }

        val recordId = intent.getStringExtra(EXTRA_RECORD_ID).orEmpty()
        originUrl = intent.getStringExtra(EXTRA_ORIGIN_URL).orEmpty()
        userAgent = intent.getStringExtra(EXTRA_USER_AGENT).orEmpty()

        // Any of the three required extras being missing or blank ends the screen with
        // RESULT_CANCELED and no result data, unlike returnCancelled.
        if (recordId.isBlank() || originUrl.isBlank() || userAgent.isBlank()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        record = claimRecordStore.getRecord(recordId)
        if (record == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While an upload runs, back presses are swallowed; otherwise back behaves like
                // the secondary button.
                if (isUploading) {
                    return
                }
                returnCancelled()
            }
        })

        Log.i(TAG, "Upload page opened: recordId=$recordId")
        renderState(
            state = UploadContentState.PROGRESS,
            progress = 0f,
            status = "准备上传"
        )
        checkNetworkAndStart()
    }

    private fun onPrimaryClicked() {
        when (state) {
            UploadContentState.WAITING_WIFI -> startUpload()
            UploadContentState.SUCCESS -> confirmAfterUpload()
            UploadContentState.FAILURE -> checkNetworkAndStart()
            // The primary button is disabled in this state, so a click here is ignored.
            UploadContentState.PROGRESS -> Unit
        }
    }

    private fun onSecondaryClicked() {
        returnCancelled()
    }

    private fun checkNetworkAndStart() {
        val status = getNetworkStatus(this)
        // Only "cellular" reaches the else branch, because getNetworkStatus returns just four
        // values.
        when (status) {
            "wifi", "ethernet" -> startUpload()
            "none" -> renderFailure("当前无网络，请检查网络连接后重试")
            else -> showCellularDialog()
        }
        Log.i(TAG, "checkNetworkAndStart: status=$status")
    }

    private fun showCellularDialog() {
        // The dialog cannot be dismissed by tapping outside or pressing back, so the user must
        // pick upload now, wait for WiFi, or cancel.
        AlertDialog.Builder(this)
            .setTitle("网络提示")
            .setMessage("当前为非 WiFi 网络，是否继续上传？")
            .setPositiveButton("立即上传") { _, _ ->
                waitingForWifi = false
                stopWifiMonitoring()
                startUpload()
            }
            .setNeutralButton("连接 WiFi 自动上传") { _, _ ->
                waitingForWifi = true
                renderWaitingWifi()
                startWifiMonitoring()
            }
            .setNegativeButton("取消") { _, _ ->
                returnCancelled()
            }
            .setCancelable(false)
            .show()
    }

    private fun startUpload() {
        // Returns early without a record; the isUploading check also absorbs repeated triggers,
        // such as several WiFi capability events arriving before the first upload ends.
        val currentRecord = record ?: return
        if (isUploading) {
            return
        }

        Log.i(TAG, "startUpload: record=${currentRecord.id}")
        waitingForWifi = false
        stopWifiMonitoring()
        isUploading = true
        renderState(
            state = UploadContentState.PROGRESS,
            progress = 0.02f,
            status = "正在上传"
        )
        // A failure or WiFi message from before the upload no longer applies.
        detailText.text = ""
        // The callback posts to the UI thread because the service reports progress while
        // uploadRecord runs on the IO dispatcher.
        claimUploadService.setProgressCallback { progress ->
            runOnUiThread {
                renderState(
                    state = UploadContentState.PROGRESS,
                    progress = progress,
                    status = "正在上传"
                )
            }
        }

        // Cancels any earlier job so that only one coroutine writes to the views.
        uploadJob?.cancel()
        uploadJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    claimUploadService.uploadRecord(
                        record = currentRecord,
                        originUrl = originUrl,
                        userAgent = userAgent
                    )
                }
                // The stored record is replaced even on partial failure, so a retry starts from
                // the updated record.
                record = claimRecordStore.updateRecord(result.record)
                // Any failed photo counts as failure, so 9 of 10 uploaded still shows the retry
                // view.
                if (result.failedCount == 0) {
                    Log.i(TAG, "upload success: record=${record!!.id}")
                    renderState(
                        state = UploadContentState.PROGRESS,
                        progress = 1f,
                        status = "上传完成"
                    )
                    // Keep the 100% state visible briefly before switching to the success view
                    delay(SUCCESS_DELAY_MS)
                    renderSuccess()
                } else {
                    Log.w(TAG, "upload partial failure: failedCount=${result.failedCount}")
                    renderFailure("部分照片上传失败，请点击重试")
                }
            } catch (error: Exception) {
                Log.e(TAG, "upload failed", error)
                renderFailure("上传失败: ${error.message}")
            } finally {
                // Runs on every exit path, so a retry can start and the service stops holding a
                // reference to this activity's views.
                isUploading = false
                claimUploadService.setProgressCallback(null)
            }
        }
    }

    private fun renderWaitingWifi() {
        renderState(
            state = UploadContentState.WAITING_WIFI,
            progress = 0f,
            status = "等待 WiFi 网络"
        )
        detailText.text = "连接到 WiFi 后将自动开始上传"
    }

    private fun renderSuccess() {
        renderState(
            state = UploadContentState.SUCCESS,
            progress = 1f,
            status = "上传已完成"
        )
        detailText.text = "文档已经上传完成\n请到 Claim Cam 电脑端网页上取用索赔文档"
    }

    private fun renderFailure(message: String) {
        // Reuses the bar's current value so the failure view shows how far the upload got; a bar
        // at 40 gives 0.4f, which renderState turns back into 40%.
        renderState(
            state = UploadContentState.FAILURE,
            progress = progressBar.progress / 100f,
            status = "上传失败"
        )
        detailText.text = message
    }

    private fun renderState(state: UploadContentState, progress: Float, status: String) {
        this.state = state
        // Clamps and truncates: 0.02f gives 2, 0.999f gives 99, and 1.3f is clamped to 100.
        val percent = (progress.coerceIn(0f, 1f) * 100).toInt()

        titleText.text = when (state) {
            UploadContentState.SUCCESS -> "照片已上传"
            else -> "上传照片"
        }
        statusText.text = status
        progressBar.progress = percent
        progressText.text = "$percent%"
        // Hidden by default and shown again only in the SUCCESS branch, so a badge never carries
        // over into another state.
        badgeText.visibility = View.GONE

        when (state) {
            UploadContentState.PROGRESS -> {
                iconText.text = "$percent%"
                iconText.textSize = 34f
                iconText.setTextColor(Color.parseColor("#111111"))
                progressBar.visibility = View.VISIBLE
                progressText.visibility = View.VISIBLE
                primaryButton.isEnabled = false
                primaryButton.text = "上传中..."
                secondaryButton.visibility = View.GONE
            }

            UploadContentState.WAITING_WIFI -> {
                iconText.text = "WiFi"
                iconText.textSize = 28f
                iconText.setTextColor(Color.parseColor("#111111"))
                progressBar.visibility = View.VISIBLE
                progressText.visibility = View.VISIBLE
                // Enabled here so the user can stop waiting and upload over the current network,
                // whatever its type.
                primaryButton.isEnabled = true
                primaryButton.text = "立即上传"
                secondaryButton.visibility = View.VISIBLE
                secondaryButton.text = "返回首页"
            }

            UploadContentState.SUCCESS -> {
                iconText.text = "✓"
                iconText.textSize = 64f
                iconText.setTextColor(Color.parseColor("#16A4F3"))
                progressBar.visibility = View.GONE
                progressText.visibility = View.GONE
                badgeText.visibility = View.VISIBLE
                badgeText.text = buildSuccessBadgeText()
                primaryButton.isEnabled = true
                primaryButton.text = "确认"
                secondaryButton.visibility = View.GONE
            }

            UploadContentState.FAILURE -> {
                iconText.text = "!"
                iconText.textSize = 54f
                iconText.setTextColor(Color.parseColor("#E04F4F"))
                progressBar.visibility = View.VISIBLE
                progressText.visibility = View.VISIBLE
                primaryButton.isEnabled = true
                primaryButton.text = "重试"
                secondaryButton.visibility = View.VISIBLE
                secondaryButton.text = "返回首页"
            }
        }
    }

    private fun buildSuccessBadgeText(): String {
        // A null or blank title falls back to a fixed label.
        val title = record?.title?.takeIf { it.isNotBlank() } ?: "照片"
        return "$title 上传成功"
    }

    private fun confirmAfterUpload() {
        val currentRecord = record
        if (currentRecord == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        Log.i(TAG, "confirmAfterUpload: record=${currentRecord.id}")
        // The record goes through the store's map form before Gson, and the caller reads it back
        // from RESULT_RECORD_JSON.
        val recordJson = gson.toJson(claimRecordStore.toAnyMap(currentRecord))
        val data = Intent().apply {
            putExtra(RESULT_RECORD_JSON, recordJson)
            putExtra(RESULT_CANCELLED, false)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    private fun returnCancelled() {
        Log.i(TAG, "returnCancelled")
        // A user cancel still returns RESULT_OK, with RESULT_CANCELLED set to true, so the caller
        // must read the extra to tell it apart from a successful confirm.
        val data = Intent().apply {
            putExtra(RESULT_CANCELLED, true)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    private fun startWifiMonitoring() {
        if (networkCallback != null) {
            return
        }
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The request is not limited to WiFi, so every network's capability changes arrive here
        // and WiFi is filtered inside the callback.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                val hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                if (waitingForWifi && hasWifi) {
                    // Network callbacks do not run on the main thread, so the state change and
                    // upload start are posted to the UI thread.
                    runOnUiThread {
                        waitingForWifi = false
                        stopWifiMonitoring()
                        startUpload()
                    }
                }
            }
        }
        networkCallback = callback
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
    }

    private fun stopWifiMonitoring() {
        val callback = networkCallback ?: return
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Failures from unregistering are ignored; the field is cleared anyway so monitoring can
        // be started again later.
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        networkCallback = null
    }

    private fun getNetworkStatus(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return "none"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "none"
        // WiFi is checked first, so a network that reports both WiFi and cellular transports
        // counts as WiFi; ethernet counts only when neither is present.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "none"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the upload, drops the progress callback and unregisters any WiFi callback, so
        // nothing touches the views after the activity is gone.
        uploadJob?.cancel()
        claimUploadService.setProgressCallback(null)
        stopWifiMonitoring()
    }

    companion object {
        /**
         * Intent extra keys the caller must fill; all three are required by onCreate.
         */
        const val EXTRA_RECORD_ID = "extra_record_id"
        const val EXTRA_ORIGIN_URL = "extra_origin_url"
        const val EXTRA_USER_AGENT = "extra_user_agent"
        /**
         * Result extra keys the caller reads.
         */
        const val RESULT_RECORD_JSON = "result_record_json"
        const val RESULT_CANCELLED = "result_cancelled"

        private const val TAG = "ClaimUploadActivity"
        /**
         * How long the 100% view stays before renderSuccess replaces it.
         */
        private const val SUCCESS_DELAY_MS = 950L
    }
}
