/*
 * Handles app-level calls from web content: it opens URLs in an in-app web view, a PDF downloader
 * or an external app, and it also reports the push client id, shows toasts, closes the current web
 * view and drives a loading spinner. Each recognised method answers through bridge.sendSuccess or
 * bridge.sendError with the given callbackId and returns true, while any other name returns false.
 * UI work is posted to mediaCapableActivity's UI thread. For openWebview and openExternalURL the
 * reply is sent from inside that posted block, but showLoading, hideLoading and closeWebView reply
 * at once, before the posted work runs. The hud field is the only state kept between calls.
 */
package com.ixtatia.broadcast.plugins

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.ixtatia.broadcast.PdfDownloadActivity
import com.ixtatia.broadcast.WebAppInterface
import com.ixtatia.broadcast.WebViewActivity
import com.igexin.sdk.PushManager
import com.kaopiz.kprogresshud.KProgressHUD
import org.json.JSONObject

class AppManagerPlugin(private val bridge: WebAppInterface) : MBBPlugin {

    /**
     * Built on the first showLoading and kept for this plugin's lifetime. hideLoading only
     * dismisses it, so later showLoading calls reuse the same instance along with its last label.
     */
    private var hud: KProgressHUD? = null

    override fun handle(method: String, params: JSONObject, callbackId: String): Boolean {
        when (method) {
            "openWebview" -> {
                val url = params.optString("url")
                if (url.isNotEmpty()) {
                    // Only strings beginning with "http" get past this check. A scheme-less string
                    // such as a bare host name gets "Invalid URL format" without touching the UI
                    // thread.
                    if (url.startsWith("http") || url.startsWith("https")) {
                        val activity = bridge.mediaCapableActivity
                        // Parsing, the PDF check and startActivity all run inside this posted
                        // block, so any exception they throw is reported as "Failed to open URL"
                        // instead of escaping to the caller.
                        activity.runOnUiThread {
                            try {
                                val uri = Uri.parse(url)
                                // The URI path leaves out the query, so a path such as
                                // "/docs/Report.PDF" followed by a query string still matches once
                                // it is lowercased.
                                val path = uri.path
                                // PDF links are downloaded instead of being shown in the web view
                                if (path != null && path.lowercase().endsWith(".pdf")) {
                                    // A null or blank segment falls back to "document.pdf". The
                                    // segment is cut at its first '?', which only matters if an
                                    // encoded '?' was decoded into it.
                                    val fileName = uri.lastPathSegment
                                        ?.substringBefore('?')
                                        ?.takeIf { it.isNotBlank() }
                                        ?: "document.pdf"
                                    val intent = Intent(bridge.context, PdfDownloadActivity::class.java).apply {
                                        putExtra("extra_pdf_url", url)
                                        putExtra("extra_pdf_file_name", fileName)
                                        // This flag lets startActivity launch from bridge.context
                                        // even when that context is not an Activity.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    bridge.context.startActivity(intent)
                                } else {
                                    val intent = Intent(bridge.context, WebViewActivity::class.java).apply {
                                        putExtra("extra_url", url)
                                        // The web view shows its navigation bar unless hideNaviBar
                                        // is true, because an absent key is read as false.
                                        putExtra("hide_navi_bar", params.optBoolean("hideNaviBar", false))
                                    }
                                    bridge.context.startActivity(intent)
                                }
                                // Success means only that startActivity returned, not that the new
                                // screen has loaded its content.
                                bridge.sendSuccess(callbackId, null)
                            } catch (e: Exception) {
                                bridge.sendError(callbackId, "Failed to open URL: ${e.message}")
                            }
                        }
                    } else {
                        bridge.sendError(callbackId, "Invalid URL format")
                    }
                } else {
                    bridge.sendError(callbackId, "URL is empty")
                }
                return true
            }
            "openExternalURL" -> {
                val url = params.optString("url")
                if (url.isNotEmpty()) {
                    // The outer catch covers a failure in runOnUiThread itself. The inner catch
                    // covers parsing and startActivity, such as when no installed app handles the
                    // URI. Unlike openWebview, no scheme check is applied here.
                    try {
                        bridge.mediaCapableActivity.runOnUiThread {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                bridge.context.startActivity(intent)
                                bridge.sendSuccess(callbackId, null)
                            } catch (e: Exception) {
                                bridge.sendError(callbackId, "Invalid URL: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        bridge.sendError(callbackId, "Invalid URL: ${e.message}")
                    }
                } else {
                    bridge.sendError(callbackId, "Invalid URL")
                }
                return true
            }
            "getPushClientId" -> {
                // A null client id is sent as an empty string, so the caller always receives a
                // string.
                val cid = PushManager.getInstance().getClientid(bridge.context) ?: ""
                bridge.sendSuccess(callbackId, cid)
                return true
            }
            "registerPushHandler" -> {
                // Nothing is registered here; the call is only acknowledged.
                bridge.sendSuccess(callbackId, null)
                return true
            }
            "showToast" -> {
                val message = params.optString("message", "")
                // A missing message shows an empty toast.
                Toast.makeText(bridge.context, message, Toast.LENGTH_SHORT).show()
                bridge.sendSuccess(callbackId, null)
                return true
            }
            "closeWebView" -> {
                val activity = bridge.mediaCapableActivity
                // Only a hosting WebViewActivity can be closed this way; any other host gets an
                // error. Success is sent before the posted finish runs.
                if (activity is WebViewActivity) {
                    activity.runOnUiThread {
                        activity.finish()
                    }
                    bridge.sendSuccess(callbackId, null)
                } else {
                    bridge.sendError(callbackId, "Not in WebViewActivity context")
                }
                return true
            }
            "showLoading" -> {
                val activity = bridge.mediaCapableActivity
                activity.runOnUiThread {
                    if (hud == null) {
                        hud = KProgressHUD.create(bridge.context)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setCancellable(true)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                    }
                    val message = params.optString("message")
                    // An empty message keeps whatever label the reused hud had from an earlier
                    // call.
                    if (message.isNotEmpty()) {
                        hud?.setLabel(message)
                    }
                    hud?.show()
                }
                bridge.sendSuccess(callbackId, null)
                return true
            }
            "hideLoading" -> {
                val activity = bridge.mediaCapableActivity
                activity.runOnUiThread {
                    // If showLoading never ran, hud is null and nothing is dismissed, yet success
                    // is still reported.
                    hud?.dismiss()
                }
                bridge.sendSuccess(callbackId, null)
                return true
            }
        }
        return false
    }
}
