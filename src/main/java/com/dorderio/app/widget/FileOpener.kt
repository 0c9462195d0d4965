/*
 * Shows a dialog listing file paths passed in the fragment arguments and opens the file whose row
 * is tapped. onCreate decodes the paths into a list, and loadItems hands that list to the base
 * list without any network refresh. Each row shows only the file's name, while a tap uses the full
 * path at that position. Because paths is lateinit, loadItems throws if it is called before
 * onCreate has set it.
 */
package com.dorderio.app.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.openFile
import com.dorderio.app.utilities.test.openDownloadedFile
import com.dorderio.app.utilities.test.popup
import com.dorderio.core.base.dpToPx
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.applyPadding
import com.dorderio.core.util.args
import com.dorderio.core.util.fragmentTitle
import com.dorderio.core.util.getJson
import com.dorderio.logos.R
import com.google.gson.reflect.TypeToken
import java.io.File

class FileOpener : RecyclerDialogFragment<String>() {

    override val name = "File Opener"

    private lateinit var paths: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! makes a null result from getJson throw here instead of leaving paths unset.
        paths = args.getJson("item", object : TypeToken<List<String>>() {})!!
    }

    override val layoutId: Int get() = R.layout.fragment_static_list

    override val titleText: CharSequence? get() = fragmentTitle

    override fun configureDialog(builder: AlertDialog.Builder) {
        // The button only closes the dialog
        builder.setPositiveButton(android.R.string.ok) { _, _ -> }
    }

    override fun onItemClick(view: View, position: Int) {
        // If the fragment is not attached to an activity, the tap is ignored.
        activity?.let { openFile(it, File(items[position])) }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        recyclerView.applyPadding(8.dpToPx())
    }

    override fun onDialogCreated(dialog: AlertDialog) {
        popup.button.ok.set(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    override fun onListLoaded() {
    }

    override val doInitialRefreshFromNetwork: Boolean get() = false

    /**
     * Returns the same list decoded in onCreate, so a reload shows no new paths.
     */
    override fun loadItems(): List<String> = paths

    override fun getItemLayoutId(viewType: Int) = R.layout.item_simple

    override fun createViewHolder(view: View, viewType: Int): RecyclerDialogFragment<String>.ItemViewHolder = ViewHolder(view)

    private inner class ViewHolder(v: View) : RecyclerDialogFragment<String>.ItemViewHolder(v) {
        // The view is looked up on the first bind only, with no synchronisation, since binding
        // happens on one thread.
        private val tvText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(android.R.id.text1) }

        override fun bind(position: Int, item: String) {
            // Only the last path segment is shown; for example, "/sdcard/Download/a.pdf" becomes
            // "a.pdf".
            val name = File(item).name
            openDownloadedFile.button.set(itemView, name)
            tvText.text = name
        }
    }
}
