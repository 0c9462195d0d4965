package com.dorderio.core.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A list of the items loadItems gives, in a dialog or, for Type.SHEET, a bottom sheet. A tap on an
 * item calls bindView with it.
 */
abstract class RecyclerDialogFragment<T> : AppCompatDialogFragment(), Recycler<T> {
    open val name: String get() = javaClass.simpleName

    @get:LayoutRes
    open val layoutId: Int get() = R.layout.fragment_static_list

    open val dialogType: DialogScreenFragment.Type get() = DialogScreenFragment.Type.DIALOG

    /**
     * Whether the list first calls onRefresh, rather than only loading its items.
     */
    open val doInitialRefreshFromNetwork: Boolean get() = true

    open val spanCount: Int get() = 1

    open val titleText: CharSequence? get() = null

    @get:StringRes
    open val titleTextRes: Int get() = 0

    final override var items: List<T> = emptyList()
        private set

    /**
     * The items the list shows; null while it has no view.
     */
    val currentItems: List<T>? get() = items.takeIf { view != null }

    override val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)

    override fun getFragment(): Fragment = this

    open fun loadItems(): List<T> = emptyList()

    open fun onRefresh() = reload()

    fun reload() {
        items = loadItems()
        adapter?.notifyDataSetChanged()
        onListLoaded()
    }

    /**
     * Shows (View.VISIBLE) or hides (View.GONE) the list's loading state.
     */
    fun setVisibility(visibility: Int) {
        view?.findViewById<View>(R.id.progress)?.visibility = visibility
    }

    /**
     * False while the loading state shows: taps on the items then do nothing.
     */
    val canClickItems: Boolean get() = view?.findViewById<View>(R.id.progress)?.visibility != View.VISIBLE

    /**
     * Redraws the item's row.
     */
    fun updateItem(item: T) {
        items.indexOf(item).takeIf { it >= 0 }?.let { adapter?.notifyItemChanged(it) }
    }

    /**
     * Takes the item out of the list.
     */
    fun remove(item: T) {
        val position = items.indexOf(item).takeIf { it >= 0 } ?: return
        items = items - item
        adapter?.notifyItemRemoved(position)
    }

    /**
     * Called once the items are loaded and handed to the list.
     */
    open fun onListLoaded() {}

    /**
     * Lets a dialog (not a sheet) add its buttons before it is created.
     */
    open fun configureDialog(builder: AlertDialog.Builder) {}

    /**
     * Called once the dialog (not a sheet) shows, when its buttons exist.
     */
    open fun onDialogCreated(dialog: AlertDialog) {}

    /**
     * What a tap on the item at the position does.
     */
    open fun bindView(v: View, position: Int) {}

    override fun onItemClick(v: View, position: Int) = bindView(v, position)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (dialogType == DialogScreenFragment.Type.SHEET) return BottomSheetDialog(requireContext(), theme)
        val frame = FrameLayout(requireContext())
        val builder = AlertDialog.Builder(requireContext(), theme)
            .setTitle(titleText ?: titleTextRes.takeIf { it != 0 }?.let { getString(it) })
            .setView(frame)
        configureDialog(builder)
        return builder.create().also { dialog ->
            dialog.setOnShowListener {
                // The alert lays out its own content when shown, which drops the list that was set
                // as the dialog's content; the list goes into the alert's custom frame instead.
                view?.let { v -> (v.parent as? ViewGroup)?.removeView(v); frame.addView(v) }
                onDialogCreated(dialog)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(savedInstanceState)
    }

    open fun onViewCreated(savedInstanceState: Bundle?) {
        recyclerView.layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount) else LinearLayoutManager(context)
        recyclerView.adapter = RecyclerAdapter(this)
        if (doInitialRefreshFromNetwork) onRefresh() else reload()
    }

    abstract inner class ItemViewHolder(v: View) : RecyclerViewHolder<T>(this@RecyclerDialogFragment, v)
}
