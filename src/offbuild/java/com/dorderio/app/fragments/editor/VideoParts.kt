/*
 * Two private RecyclerView view holders check files on a background dispatcher: one returns a file
 * only if it exists, the other shows its name and a progress view if it is missing.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.R
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import java.io.File
import kotlinx.coroutines.withContext

class VideoParts {

    private open class VideoOrImageViewHolder(view: View) : BaseViewHolder(view) {

        /**
         * Null input returns null with no dispatcher switch; otherwise the same File comes back,
         * or null when it is absent.
         */
        suspend fun existingFile(file: File?): File? = file?.run {
            // The existence check touches the file system, so it runs off the main thread
            if (withContext(backgroundDispatcher) { exists() }) this else null
        }
    }

    private open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView by bind(R.id.tvName)
        /**
         * Nullable because the layout may lack this view, in which case the ?. below skips it.
         */
        private val progressView: View? by bindOptional(R.id.progress)

        suspend fun showFileName(position: Int, file: File) {
            // Ignores calls whose position no longer matches the item this holder is bound to.
            if (position != bindingAdapterPosition) return
            if (withContext(backgroundDispatcher) { !file.exists() }) {
                progressView?.visibility = View.VISIBLE
                nameView.text = file.name
            }
        }
    }
}
