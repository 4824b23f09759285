package com.ixtatia.broadcast

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Загрузка файлов по URL с поддержкой кэширования и общим OkHttpClient
 */
object FileUtils {

    private const val TAG = "FileUtils"

    // Общий OkHttpClient с таймаутами; только HTTP/1.1
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    /**
     * Загружает файл либо берет из кэша, сохраняет в кэш и открывает через FileProvider
     *
     * @return true если файл успешно открыт/использован, false при ошибке
     */
    suspend fun downloadAndOpenFile(
        context: Context,
        url: String,
        headers: Map<String, String> = emptyMap(),
        forceDownload: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // 1) Проверка кэша
            if (!forceDownload) {
                val cachedFile = findCachedFile(context, url)
                if (cachedFile != null) {
                    Log.d(TAG, "Using cached file: ${cachedFile.absolutePath}")
                    // Открываем в UI-потоке
                    return@withContext withContext(Dispatchers.Main) { openFile(context, cachedFile) }
                }
            }

            // 2) Сбор заголовков: Cookie и пользовательские
            val requestBuilder = Request.Builder().url(url)

            // Если cookie не предоставлены через headers — берем из CookieManager
            val providedCookie = headers.keys.any { it.equals("Cookie", ignoreCase = true) }
            if (!providedCookie) {
                val cookie = try { CookieManager.getInstance().getCookie(url) } catch (e: Exception) { null }
                if (!cookie.isNullOrBlank()) requestBuilder.addHeader("Cookie", cookie)
            }

            // Добавляем пользовательские заголовки (пропускаем пустые)
            headers.forEach { (name, value) ->
                if (name.isNotBlank() && value.isNotBlank()) {
                    requestBuilder.addHeader(name, value)
                }
            }

            Log.d(TAG, "Starting download: $url")

            // 3) Выполнение запроса с use для корректного закрытия ответа
            val request = requestBuilder.build()
            client.newCall(request).execute().use { response ->
                Log.d(TAG, "Response: ${response.code} ${response.message}, url=${response.request.url}")
                if (!response.isSuccessful) {
                    val bodyPreview = try { response.body?.string()?.take(500) } catch (e: Exception) { null }
                    Log.e(TAG, "Download failed: ${response.code} ${response.message} body=${bodyPreview ?: "<empty>"}")
                    return@use false
                }

                val body = response.body ?: run {
                    Log.e(TAG, "Download failed: empty response body")
                    return@use false
                }

                val contentLength = body.contentLength()
                Log.d(TAG, "Content-Length: $contentLength")

                // Получаем поток тела ответа и конструируем имя файла
                val inputStream: InputStream = body.byteStream()
                val contentDisposition = response.header("Content-Disposition")
                val contentType = response.header("Content-Type")

                // Берем только последний компонент имени, чтобы не выйти за пределы папки кэша
                var filename = (extractFilenameFromContentDisposition(contentDisposition) ?: getFilenameFromUrl(url))
                    .substringAfterLast('/')
                val ext = determineExtension(url, contentDisposition, contentType)
                if (filename.isBlank() || filename == "temp_file") {
                    val md5 = md5(url)
                    filename = if (ext.isNotEmpty()) "$md5.$ext" else md5
                }

                Log.d(TAG, "Saving to filename: $filename")

                // Создаем папку временных файлов (своя подпапка на каждый URL) и пишем потоково (8KB буфер)
                val tempDir = File(File(context.cacheDir, "temp_files"), md5(url))
                if (!tempDir.exists()) tempDir.mkdirs()
                val file = File(tempDir, filename)
                // Пишем во временный .part и переименовываем после полной загрузки,
                // чтобы оборванная загрузка не попала в кэш
                val partFile = File(tempDir, "$filename.part")

                var bytesRead: Int
                var total: Long = 0
                FileOutputStream(partFile).use { fileOutput ->
                    val buffer = ByteArray(8 * 1024)
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        fileOutput.write(buffer, 0, bytesRead)
                        total += bytesRead.toLong()
                    }
                }
                inputStream.close()
                partFile.renameTo(file)

                Log.d(TAG, "File downloaded ($total bytes) to: ${file.absolutePath}")

                // Открываем файл на Main thread
                return@use withContext(Dispatchers.Main) { openFile(context, file) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading file: ${e.javaClass.simpleName} - ${e.message}", e)
            false
        }
    }

    /**
     * Ищет в кэше существующий файл по URL (в подпапке этого URL)
     */
    private fun findCachedFile(context: Context, url: String): File? {
        val tempDir = File(File(context.cacheDir, "temp_files"), md5(url))
        if (!tempDir.exists()) return null

        val filename = getFilenameFromUrl(url)
        if (filename.isNotBlank() && filename != "temp_file") {
            val file = File(tempDir, filename)
            if (file.exists()) return file
        }

        val urlMd5 = md5(url)
        val ext = getExtension(getFilenameFromUrl(url))
        val filenameWithExt = if (ext.isNotBlank()) "$urlMd5.$ext" else urlMd5
        val fileWithExt = File(tempDir, filenameWithExt)
        if (fileWithExt.exists()) return fileWithExt

        return null
    }

    /**
     * Открывает файл во внешнем приложении через ACTION_VIEW и FileProvider
     * Не бросает исключения в UI поток; возвращает false, если открыть не удалось
     */
    private fun openFile(context: Context, file: File): Boolean {
        return try {
            val uri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, getMimeType(file.path))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error opening file", e)
            false
        }
    }

    /**
     * Извлекает имя файла из URL
     */
    private fun getFilenameFromUrl(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val path = uri.path
            (if (path.isNullOrBlank()) uri.lastPathSegment else Uri.parse(path).lastPathSegment) ?: "temp_file"
        } catch (e: Exception) {
            "temp_file"
        }
    }

    /**
     * Возвращает расширение файла (без точки) или пустую строку если не найдено
     */
    private fun getExtension(filename: String): String = filename.substringAfterLast('.', "")

    /**
     * Пытается определить расширение файла по URL, Content-Disposition и Content-Type
     */
    private fun determineExtension(url: String, contentDisposition: String?, contentType: String?): String {
        // 1) Из Content-Disposition
        val fromDisposition = extractFilenameFromContentDisposition(contentDisposition)
        var ext = if (!fromDisposition.isNullOrBlank()) getExtension(fromDisposition) else ""
        if (ext.isNotBlank()) return ext

        // 2) Из URL
        ext = getExtension(getFilenameFromUrl(url))
        if (ext.isNotBlank()) return ext

        // 3) Из Content-Type
        val mime = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.US)
        if (mime != null) {
            ext = when (mime) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "application/pdf" -> "pdf"
                "application/msword" -> "doc"
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
                "application/vnd.ms-excel" -> "xls"
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
                "application/vnd.ms-powerpoint" -> "ppt"
                "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
                "video/mp4" -> "mp4"
                else -> ""
            }
            if (ext.isNotEmpty()) return ext
        }

        return ""
    }

    /**
     * Парсит Content-Disposition и возвращает filename или filename* значение
     */
    private fun extractFilenameFromContentDisposition(contentDisposition: String?): String? {
        if (contentDisposition.isNullOrBlank()) return null

        // Обработка filename*
        val starKey = "filename*="
        var idx = contentDisposition.indexOf(starKey)
        if (idx >= 0) {
            val rawValue = contentDisposition.substring(idx + starKey.length).trim()
            val sep = rawValue.indexOf("''")
            if (sep >= 0 && (sep + 2) < rawValue.length) {
                val encodedPart = rawValue.substring(sep + 2).substringBefore(';').trim()
                return try {
                    Uri.decode(encodedPart)
                } catch (e: Exception) {
                    encodedPart
                }
            }
        }

        // Обработка simple filename=
        val key = "filename="
        idx = contentDisposition.indexOf(key)
        if (idx >= 0) {
            // Без кавычек и последующих параметров: filename="a.pdf"; size=1 -> a.pdf
            val raw = contentDisposition.substring(idx + key.length).substringBefore(';').trim().trim('"')
            return raw
        }

        return null
    }

    /**
     * Возвращает MD5 строки в виде 32 шестнадцатеричных символов
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Возвращает MIME тип по расширению файла
     */
    private fun getMimeType(url: String): String {
        val extension = getExtension(url).lowercase(Locale.US)
        return when (extension) {
            "pdf" -> "application/pdf"
            "doc", "docx" -> "application/msword"
            "xls", "xlsx" -> "application/vnd.ms-excel"
            "ppt", "pptx" -> "application/vnd.ms-powerpoint"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "mp4" -> "video/mp4"
            else -> "*/*"
        }
    }
}
