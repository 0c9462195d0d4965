package com.dorderio.app.utilities

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.logos.R

/**
 * Asks which kit to add to: the user's own (context) or the company's of the same place (editor or
 * library); preselected is marked. The choice goes to onChosen.
 */
fun Activity.chooseBrandKitContext(
    context: BrandKitContext = BrandKitContext.USER_ASSETS, preselected: BrandKitContext? = null, onChosen: (BrandKitContext) -> Unit
) {
    val personal = BrandKitContext.entries.first { !it.isCompany && it.isEditor == context.isEditor && !it.isPlaceholder && it != BrandKitContext.SETUP }
    val company = BrandKitContext.entries.first { it.isCompany && it.isEditor == context.isEditor && !it.isPlaceholder }
    val choices = listOf(personal, company)
    AlertDialog.Builder(this)
        .setSingleChoiceItems(arrayOf(getString(R.string.my_assets), getString(R.string.workspace_assets)), choices.indexOf(preselected ?: context)) { dialog, which ->
            dialog.dismiss()
            onChosen(choices[which])
        }
        .show()
}
