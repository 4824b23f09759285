/*
 * Hosts a WebView page and connects it to device media: launchers registered at construction
 * return camera, video, gallery, permission and CameraPlugin results through callbacks or through
 * the plugin held by webAppInterface. A page's file input goes from the chrome client's
 * onShowFileChooser to handleFileChooser, sometimes through a choice dialog, and then to one
 * shared result launcher that answers the stored ValueCallback and clears it. Popup windows are
 * caught in a throwaway WebView and reopened as a new WebViewActivity. Subclasses must initialize
 * webAppInterface, apply configureWebViewSettings and the chrome client, and may inject the bridge
 * script so page calls reach webAppInterface.postMessage.
 */
package com.ixtatia.broadcast

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.ixtatia.broadcast.plugins.CameraPlugin
import java.io.File
import org.json.JSONObject

/**
 * 媒体功能基础 Activity
 * 提供 WebView 配置、权限处理、文件上传、WebChromeClient 创建等通用功能。
 */
abstract class BaseMediaActivity : AppCompatActivity(), MediaCapableActivity {

    /**
     * Must be assigned by the subclass before any CameraPlugin result or bridged prompt arrives;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var webAppInterface: WebAppInterface

    // 媒体结果回调
    override var onMediaResult: ((Uri) -> Unit)? = null
    override var onError: ((String) -> Unit)? = null

    // 当前媒体 URI
    private var currentMediaUri: Uri? = null

    // 文件选择回调
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the temp file given to the camera or video recorder as EXTRA_OUTPUT; it becomes the
     * chooser result when the capture app returns no Intent, and it is cleared after every chooser
     * result.
     */
    private var capturedFileUri: Uri? = null

    // 权限回调
    private var onPermissionGranted: (() -> Unit)? = null
    /**
     * One-shot handlers for the single pending permission request; calling requestCameraPermission
     * again before the answer replaces them, so only the latest pair runs.
     */
    private var onPermissionDenied: (() -> Unit)? = null

    // Activity Result Launchers
    override val pickMediaLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Launchers are property initializers, so they register during construction, before
            // the Activity is started, as the Activity Result API requires. A null URI means the
            // picker closed without a choice.
            onMediaResult?.invoke(uri)
        } else {
            onError?.invoke("User cancelled")
        }
    }

    /**
     * TakePicture reports only success, so the callback delivers currentMediaUri;
     * setCurrentMediaUri must be called with the output URI before launching, or a successful shot
     * is reported as cancelled.
     */
    override val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && currentMediaUri != null) {
            onMediaResult?.invoke(currentMediaUri!!)
        } else {
            onError?.invoke("User cancelled")
        }
    }

    /**
     * Follows the same contract as takePictureLauncher and shares currentMediaUri with it, so only
     * one capture can be pending at a time.
     */
    override val captureVideoLauncher = registerForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) { success ->
        if (success && currentMediaUri != null) {
            onMediaResult?.invoke(currentMediaUri!!)
        } else {
            onError?.invoke("User cancelled")
        }
    }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            onPermissionGranted?.invoke()
        } else {
            onPermissionDenied?.invoke()
        }
        // Cleared after each answer so a later, unrelated result cannot rerun stale handlers.
        onPermissionGranted = null
        onPermissionDenied = null
    }

    // CameraPlugin 结果回调 Launchers
    private val claimFlowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cameraPlugin = webAppInterface.getPlugin(CameraPlugin::class.java)
            // Each CameraPlugin flow has its own launcher so its result reaches the matching
            // handler; if no CameraPlugin is registered, the result is dropped.
            cameraPlugin?.handleCameraResult(result.resultCode, result.data)
        }

    private val qrScanLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cameraPlugin = webAppInterface.getPlugin(CameraPlugin::class.java)
            cameraPlugin?.handleQRScanResult(result.resultCode, result.data)
        }

    private val claimUploadLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cameraPlugin = webAppInterface.getPlugin(CameraPlugin::class.java)
            cameraPlugin?.handleClaimUploadResult(result.resultCode, result.data)
        }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        val data = result.data
        // A cancelled chooser or capture hands the page no file, not the empty capture file.
        val uris = if (result.resultCode != RESULT_OK) {
            null
        } else if (data != null) {
            // A multi-selection arrives as clipData; for example, three picked photos give
            // itemCount 3 and a three-element array, while a single pick arrives only in
            // data.data.
            if (data.clipData != null) {
                val clipData = data.clipData!!
                Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            } else if (data.data != null) {
                arrayOf(data.data!!)
            } else {
                // An OK result whose Intent has neither clipData nor data gives the page null,
                // even if a capture file was prepared.
                null
            }
        } else {
            // 无返回数据时使用拍照/录像输出的文件
            capturedFileUri?.let { arrayOf(it) }
        }
        // The callback must be answered exactly once per request, with null when there is no file,
        // or the page's file input stays blocked; clearing both fields afterwards stops a later
        // result from reusing them.
        callback?.onReceiveValue(uris)
        filePathCallback = null
        capturedFileUri = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays; it is
        // set right after super.onCreate so it applies before any content is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun requestCameraPermission(onGranted: () -> Unit, onDenied: () -> Unit) {
        onPermissionGranted = onGranted
        onPermissionDenied = onDenied
        // The answer arrives later in permissionLauncher, which chooses which stored handler to
        // run.
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    /**
     * 处理 WebView 文件选择请求
     */
    fun handleFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A request that is still waiting is answered with null before it is replaced, so no
        // earlier callback is left uncompleted.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback

        val acceptTypes = params?.acceptTypes ?: emptyArray()
        val isImageRequest = acceptTypes.any { it.contains("image", ignoreCase = true) }
        val isVideoRequest = acceptTypes.any { it.contains("video", ignoreCase = true) }

        // Capture requests and any image or video type go through the dialog; other types open the
        // page's own chooser intent, or any openable file when there are no params.
        if (params?.isCaptureEnabled == true || isImageRequest || isVideoRequest) {
            showFileChooserDialog(isImageRequest, isVideoRequest, params)
            return true
        } else {
            val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            return try {
                fileChooserLauncher.launch(intent)
                true
            } catch (e: Exception) {
                // The field is cleared and false is returned, so the request ends without a
                // pending callback here.
                filePathCallback = null
                false
            }
        }
    }

    private fun showFileChooserDialog(
        isImageRequest: Boolean,
        isVideoRequest: Boolean,
        params: WebChromeClient.FileChooserParams?
    ) {
        // options and actions are parallel lists, and the index the user picks runs the action at
        // the same position. For an image-and-video request the order is photo, image gallery,
        // video, with no separate video gallery.
        val options = mutableListOf<CharSequence>()
        val actions = mutableListOf<() -> Unit>()

        if (isImageRequest) {
            options.add("拍照")
            actions.add { openCamera() }
            options.add("从相册选择")
            actions.add { openGallery("image/*") }
        }
        if (isVideoRequest) {
            options.add("录视频")
            actions.add { openVideoRecorder() }
            if (!isImageRequest) {
                options.add("从相册选择")
                actions.add { openGallery("video/*") }
            }
        }
        // Reached only when isCaptureEnabled alone triggered the dialog; the chooser then opens
        // directly with no dialog shown.
        if (options.isEmpty()) {
            val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            fileChooserLauncher.launch(intent)
            return
        }
        // A back press or an outside tap cancels the dialog and answers the page with null;
        // picking an item dismisses it without a cancel, and the chosen action then owns the
        // callback.
        AlertDialog.Builder(this)
            .setTitle("选择文件")
            .setItems(options.toTypedArray()) { _, which -> actions[which]() }
            .setOnCancelListener { filePathCallback?.onReceiveValue(null); filePathCallback = null }
            .show()
    }

    private fun openCamera() {
        try {
            // The temp file sits in cacheDir and is shared through the packageName.fileprovider
            // authority, which must cover that directory so the camera app can write to it.
            val photoFile = File.createTempFile("photo_", ".jpg", cacheDir)
            capturedFileUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, capturedFileUri)
            }
            fileChooserLauncher.launch(intent)
        } catch (e: Exception) {
            // Any failure while creating the file, building the URI or launching ends the request
            // with null, so the page is not left waiting.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            capturedFileUri = null
        }
    }

    private fun openVideoRecorder() {
        try {
            // Works like openCamera with an .mp4 file and ACTION_VIDEO_CAPTURE; the result falls
            // back to this file when the recorder returns no Intent.
            val videoFile = File.createTempFile("video_", ".mp4", cacheDir)
            capturedFileUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", videoFile)
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, capturedFileUri)
            }
            fileChooserLauncher.launch(intent)
        } catch (e: Exception) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            capturedFileUri = null
        }
    }

    private fun openGallery(mimeType: String) {
        // The picked URI returns in data.data, so capturedFileUri plays no part in this path.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = mimeType
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        fileChooserLauncher.launch(intent)
    }

    /**
     * 创建标准 WebChromeClient，处理多窗口、文件选择、JS 桥接降级
     */
    protected open fun createWebChromeClient(): WebChromeClient {
        // Popups reach onCreateWindow only because configureWebViewSettings enables multiple
        // windows and lets JavaScript open windows automatically.
        return object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport == null) return false
                if (view == null) return false

                // 临时 WebView 只用于获取弹窗的目标 URL，再交给 WebViewActivity 打开
                val tempWebView = WebView(view.context)
                // The temp WebView is never shown; its client waits for the popup's first URL,
                // starts WebViewActivity with it and destroys itself.
                tempWebView.webViewClient = object : WebViewClient() {
                    private var handled = false

                    private fun openPopupUrl(url: String?) {
                        // shouldOverrideUrlLoading and onPageStarted can both report the same
                        // navigation, so handled lets only the first non-blank URL open an
                        // Activity.
                        if (handled) return
                        if (url.isNullOrBlank()) return
                        handled = true
                        tempWebView.destroy()
                        runOnUiThread {
                            val launchIntent = Intent(this@BaseMediaActivity, WebViewActivity::class.java).apply {
                                putExtra("extra_url", url)
                                // 继承 hide_navi_bar（若当前 Activity 是 WebViewActivity）
                                if (this@BaseMediaActivity is WebViewActivity) {
                                    putExtra(
                                        "hide_navi_bar",
                                        this@BaseMediaActivity.intent.getBooleanExtra("hide_navi_bar", false)
                                    )
                                }
                            }
                            startActivity(launchIntent)
                        }
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        openPopupUrl(request?.url?.toString())
                        // 返回 true 阻止临时 WebView 继续导航
                        return true
                    }

                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: android.graphics.Bitmap?
                    ) {
                        openPopupUrl(url)
                    }
                }
                // Handing the temp WebView to the transport and sending the message lets the
                // page's window.open go ahead; returning true tells WebView that a window was
                // created.
                transport.webView = tempWebView
                resultMsg!!.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                return handleFileChooser(filePathCallback, fileChooserParams)
            }

            /**
             * JS 桥接降级通道：
             * 拦截 window.prompt('_dsbridge=方法名', 参数) 并转发给 webAppInterface。
             */
            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                // Example: prompt('_dsbridge=closeWebView') with no default value gives methodName
                // "closeWebView" and args "{}", and posts {"method":"closeWebView","data":"{}"};
                // data is a JSON string, not a nested object.
                if (message != null && message.startsWith("_dsbridge=")) {
                    val methodName = message.removePrefix("_dsbridge=")
                    val args = defaultValue ?: "{}"
                    android.util.Log.d("DSBridge", "onJsPrompt fallback: method=$methodName, args=$args")
                    // 包装为 @JavascriptInterface.postMessage 格式，交给 webAppInterface 处理
                    try {
                        // Arguments that are not a JSON object, such as "abc", are replaced by an
                        // empty object so the call still goes through.
                        val argsJson = try {
                            JSONObject(args)
                        } catch (e: Exception) {
                            JSONObject()
                        }
                        val wrapper = JSONObject().apply {
                            put("method", methodName)
                            put("data", argsJson.toString())
                        }
                        webAppInterface.postMessage(wrapper.toString())
                    } catch (e: Exception) {
                        android.util.Log.e("DSBridge", "onJsPrompt parse error", e)
                    }
                    // Confirming with "{}" makes the JS prompt return "{}" at once, with no
                    // dialog, whatever postMessage did.
                    result?.confirm("{}")
                    return true
                }
                // 不拦截其他 onJsPrompt 调用（保持原有行为）
                return super.onJsPrompt(view, url, message, defaultValue, result)
            }
        }
    }

    // ---- CameraPlugin 流程调用接口 ----

    fun launchClaimFlow(intent: Intent) {
        // Results of these three flows come back through the launchers declared above, which pass
        // them to the CameraPlugin handlers.
        claimFlowLauncher.launch(intent)
    }

    fun launchQRScan(intent: Intent) {
        qrScanLauncher.launch(intent)
    }

    fun launchClaimUpload(intent: Intent) {
        claimUploadLauncher.launch(intent)
    }

    /**
     * 配置 WebView 基础设置
     */
    protected fun configureWebViewSettings(webView: WebView) {
        // JavaScript, DOM storage and multiple windows support the bridge script and popup
        // handling; file and content access let the page load file and content URIs.
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            setSupportMultipleWindows(true)
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView; flush writes the cookie store to persistent
        // storage.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        cookieManager.flush()
    }

    /**
     * 注入 DSBridge 兼容层 JavaScript
     */
    protected fun injectDSBridgeScript(webView: WebView?) {
        webView?.evaluateJavascript("""
            (function() {
                if (window._dsbridge) return; // 已经初始化
                
                window._dsbridge = {
                    call: function(method, args, callback) {
                        var callbackId = '';
                        if (callback && typeof callback === 'function') {
                            callbackId = '_dscb' + Date.now() + Math.random().toString(36).substr(2, 9);
                            window[callbackId] = callback;
                        }
                        
                        var message = {
                            method: method,
                            data: JSON.stringify({
                                data: args || {},
                                _dscbstub: callbackId
                            })
                        };
                        
                        window.MBBBridgeNative.postMessage(JSON.stringify(message));
                        return '{}';
                    },
                    register: function(method, handler) {
                        console.log('DSBridge.register not fully implemented:', method);
                    },
                    registerAsyn: function(method, handler) {
                        console.log('DSBridge.registerAsyn not fully implemented:', method);
                    },
                    hasNativeMethod: function(method) {
                        return true;
                    },
                    disableJavascriptDialogBlock: function(disable) {
                        console.log('DSBridge.disableJavascriptDialogBlock:', disable);
                    }
                };
                
                // 别名
                window.dsBridge = window._dsbridge;

                /**
                 * window.MBBNative: 统一封装入口，按三星/vivo 兼容性优先级逐次尝试：
                 * 1. MBBBridgeNative.closeWebView()  — @JavascriptInterface 直接调用（最可靠）
                 * 2. location.href = 'mbb://closeWebView'  — URL Scheme 兄刀（屏蔽 prompt 的最终兆底）
                 * 3. _dsbridge.call('closeWebView')  — DSBridge 通道（常规流程）
                 */
                window.MBBNative = {
                    closeWebView: function() {
                        try {
                            if (window.MBBBridgeNative && typeof window.MBBBridgeNative.closeWebView === 'function') {
                                window.MBBBridgeNative.closeWebView();
                                return;
                            }
                        } catch(e) {}
                        try {
                            location.href = 'mbb://closeWebView';
                        } catch(e) {}
                    }
                };

                console.log('DSBridge compatibility layer injected');
            })();
        """.trimIndent(), null)
    }

    // ---- MediaCapableActivity 接口实现 ----

    override fun setCurrentMediaUri(uri: Uri) {
        // The same URI stays until the next call; the capture launchers read it but never clear
        // it.
        currentMediaUri = uri
    }
}
