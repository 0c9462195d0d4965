package com.dorderio.core.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialogFragment
import com.dorderio.core.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A screen shown as a dialog, or as a bottom sheet for Type.SHEET. The subclass gives its layout
 * and name, and fills its views in onCreateView(Bundle?), once the layout is inflated.
 */
abstract class DialogScreenFragment : AppCompatDialogFragment() {
    enum class Type { DIALOG, SHEET }

    open val type: Type = Type.DIALOG

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun getName(): String

    open fun onCreateView(savedInstanceState: Bundle?) {}

    /**
     * Called when the screen is closed, by the user or by dismiss().
     */
    open fun onDismiss() {}

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }

    /**
     * Shows or hides the screen's progress view (progressMain).
     */
    fun setLoadingVisibility(visibility: Int) {
        view?.findViewById<View>(R.id.progressMain)?.visibility = visibility
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        if (type == Type.SHEET) BottomSheetDialog(requireContext(), theme) else super.onCreateDialog(savedInstanceState)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreateView(savedInstanceState)
    }
}
