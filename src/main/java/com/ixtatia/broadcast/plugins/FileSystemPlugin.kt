/*
 * Answers file-related calls from the web page: clearing and measuring the app cache, downloading
 * and opening a remote file, and giving the path of the app's private files directory. handle
 * picks a branch by method name. Each branch replies through bridge.sendSuccess or
 * bridge.sendError using the same callbackId, and returns true. Any other name returns false.
 * openFile replies later from a coroutine, after handle has already returned true.
 */
package com.ixtatia.broadcast.plugins

import android.net.Uri
import com.ixtatia.broadcast.FileUtils
import com.ixtatia.broadcast.WebAppInterface
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class FileSystemPlugin(private val bridge: WebAppInterface) : MBBPlugin {

    override fun handle(method: String, params: JSONObject, callbackId: String): Boolean {
        when (method) {
            "clearCache" -> {
                try {
                    val cacheDir = bridge.context.cacheDir
                    if (cacheDir.exists()) {
                        // deleteRecursively removes the cache directory itself along with its
                        // contents, so a later getCacheSize gets 0 through getDirSize's exists
                        // check until the directory is recreated.
                        cacheDir.deleteRecursively()
                    }
                    bridge.sendSuccess(callbackId, true)
                } catch (e: Exception) {
                    bridge.sendError(callbackId, e.message ?: "Failed to clear cache")
                }
                return true
            }
            "getCacheSize" -> {
                val cacheDir = bridge.context.cacheDir
                // The reply is a Long byte count built by getDirSize.
                val size = getDirSize(cacheDir)
                bridge.sendSuccess(callbackId, size)
                return true
            }
            "openFile" -> {
                val urlStr = params.optString("url")
                // optString gives an empty string when url is absent, so a missing or empty url is
                // rejected at once and no coroutine starts.
                if (urlStr.isNotEmpty()) {
                    // Launch a coroutine to download the file natively
                    CoroutineScope(Dispatchers.Main).launch {
                        
                        // 1. Extract the headers from the payload
                        val headersJson = params.optJSONObject("headers")
                        val headersMap = mutableMapOf<String, String>()
                        if (headersJson != null) {
                            val keys = headersJson.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val value = headersJson.optString(key)
                                
                                // Skip blank keys and blank values
                                if (key.isNotBlank() && value.isNotBlank()) {
                                    headersMap[key] = value
                                }
                            }
                        }

                        // 2. Determine whether the file is an office document or an image (not a preview or PDF)
                        val isOfficeOrImageFile = try {
                            val extractedPath = Uri.parse(urlStr).path?.lowercase(Locale.US) ?: ""
                            !extractedPath.endsWith("preview")
                                    && !extractedPath.endsWith(".pdf")
                                    && (extractedPath.endsWith(".xlsx")
                                    || extractedPath.endsWith(".docx")
                                    || extractedPath.endsWith(".png")
                                    || extractedPath.endsWith(".jpeg")
                                    || extractedPath.endsWith(".jpg"))
                        } catch (e: Exception) {
                            // If parsing throws, the same suffix test runs on the whole lowercased
                            // URL, where a trailing query string makes every suffix test fail and
                            // gives false.
                            val fallbackLower = urlStr.lowercase(Locale.US)
                            !fallbackLower.endsWith("preview")
                                    && !fallbackLower.endsWith(".pdf")
                                    && (fallbackLower.endsWith(".xlsx")
                                    || fallbackLower.endsWith(".docx")
                                    || fallbackLower.endsWith(".png")
                                    || fallbackLower.endsWith(".jpeg")
                                    || fallbackLower.endsWith(".jpg"))
                        }

                        // 3. Trigger the native download & FileProvider intent with headers
                        val success = FileUtils.downloadAndOpenFile(bridge.context, urlStr, headersMap, !isOfficeOrImageFile)

                        // success comes from FileUtils.downloadAndOpenFile, which is called with
                        // the inverse of isOfficeOrImageFile as its last argument. A false result
                        // becomes a single error reply for this callbackId.
                        if (success) {
                            bridge.sendSuccess(callbackId, true)
                        } else {
                            bridge.sendError(callbackId, "Download failed (possibly 401/permission).")
                        }
                    }
                } else {
                    bridge.sendError(callbackId, "Invalid URL")
                }
                return true
            }
            "getDocumentDirectory" -> {
                bridge.sendSuccess(callbackId, bridge.context.filesDir.absolutePath)
                return true
            }
        }
        return false
    }

    /**
     * Sums file lengths by recursing into subdirectories; directories add nothing for themselves.
     * A missing directory, or one whose listFiles() returns null, counts as 0.
     */
    private fun getDirSize(dir: File): Long {
        var size: Long = 0
        if (dir.exists()) {
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    size += if (file.isDirectory) getDirSize(file) else file.length()
                }
            }
        }
        return size
    }
}
