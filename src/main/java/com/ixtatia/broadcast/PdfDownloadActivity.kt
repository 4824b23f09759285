package com.ixtatia.broadcast

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Downloads the PDF that openWebview was given, opens it in a viewer app and finishes.
 */
class PdfDownloadActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("extra_pdf_url").orEmpty()
        val fileName = intent.getStringExtra("extra_pdf_file_name") ?: "document.pdf"
        setContentView(TextView(this).apply {
            text = fileName
            gravity = Gravity.CENTER
        })
        lifecycleScope.launch {
            // PDFs are always downloaded again, as openFile does for them.
            val opened = FileUtils.downloadAndOpenFile(this@PdfDownloadActivity, url, forceDownload = true)
            if (!opened) {
                Toast.makeText(this@PdfDownloadActivity, "Failed to download $fileName", Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }
}
