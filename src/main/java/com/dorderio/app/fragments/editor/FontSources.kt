package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.UploadProgress
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.getContentIntent
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Where a font to add comes from: a font file of the device or of a cloud app, picked with the
 * system's file picker. The file is uploaded, while the screens that wait for it show the progress
 * (cmdFileUploadProgress), and sent with cmdFileUploaded (its url, its file name, and this dialog's
 * arguments as data), or cmdFileUploadFail.
 */
class FontSources : DialogScreenFragment() {
    override fun getLayoutId() = R.layout.dialog_font_sources

    override fun getName() = "Font sources"

    override fun onCreateView(savedInstanceState: Bundle?) {
        requireView().findViewById<View>(R.id.bUploadFile).setOnClickListener {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent.createChooser(getContentIntent("*/*"), getString(R.string.upload_a_font_file)), 9007)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == 9007 && resultCode == Activity.RESULT_OK && uri != null) upload(uri)
    }

    private fun upload(uri: Uri) {
        val context = requireContext().applicationContext
        val arguments = arguments ?: Bundle()
        val name = fileName(uri)
        Event("cmdFileUploadProgress", data = UploadProgress(0, true)).send()
        dismiss()
        Dorderio.instance().let { app ->
            MainScope().launch {
                val bytes = withContext(backgroundDispatcher) { runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
                val response = bytes?.let { Dorderio.repository.upload(name, it) }
                val url = response?.result?.optString("url")?.takeIf { it.isNotEmpty() }
                if (url != null) {
                    Event("cmdFileUploaded", url, extraText = name, data = arguments).send()
                } else {
                    app.toast(response?.message ?: app.getString(R.string.error))
                    Event("cmdFileUploadFail").send()
                }
            }
        }
    }

    private fun fileName(uri: Uri): String =
        requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()
}
