/*
 * Lets the user pick a color for each of six fixed placeholder keys and stores it as a brand kit
 * color asset. Rows show the stored hex code and a tinted circle, with black and white keys
 * falling back to those colors when unset, and tapping a row opens ColorPickerActivity under
 * request code 9103. When the picker returns, onActivityResult makes sure the content and color
 * caches for the brand kit context are loaded, fetching any missing one on a background
 * dispatcher. Every path then ends in checkCompletion, which either patches the color asset the
 * key's content points to or saves a new asset.
 */
package com.dorderio.app.fragments.tour

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.colorsFor
import com.dorderio.app.model.contentsFor
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.NetworkResult
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.app.utilities.toHexColor
import com.dorderio.core.util.updateVisibility
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.backgroundDispatcher
import android.app.Activity
import com.dorderio.core.util.setImage
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.mainDispatcher
import com.dorderio.logos.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each pair links a placeholder key string to the view id of its row; the same key strings are
 * matched in openPicker and bindViews.
 */
class SetupPlaceholdersColors : PlaceholderAssetSetup<BrandKitAsset>(
    // Every micro app uses the same setup here
    null,
    "colour_primary" to R.id.bPrimary,
    "colour_secondary" to R.id.bSecondary,
    "colour_tertiary" to R.id.bTertiary,
    "colour_quaternary" to R.id.bQuaternary,
    "colour_black" to R.id.bBlack,
    "colour_white" to R.id.bWhite,
) {
    companion object {
        /**
         * Runs only when both the content and the color caches count as loaded. Each fetch
         * coroutine calls this after it finishes, so the second one to finish does the work.
         * Switching to mainDispatcher() makes the checks and view updates run on the UI thread.
         */
        private suspend fun checkCompletion(contentLoaded: Ref.BooleanRef, colorsLoaded: Ref.BooleanRef, error: Ref.BooleanRef, colors: SetupPlaceholdersColors, key: String, color: Int) {
            withContext(mainDispatcher()) {
                if (contentLoaded.element && colorsLoaded.element) {
                    // Both fetches may get here once both are loaded; only the first call does the work
                    contentLoaded.element = false
                    if (error.element) {
                        colors.progressView()?.updateVisibility(View.GONE)

                        colors.showError()
                    } else {
                        // The key's content entry holds the assetId of its linked color, which is
                        // looked up in the cached color list.
                        val content = colors.brandKitContext.findContent(key)
                        val selectedAsset =
                            content?.let { c ->
                                colorsFor(colors.brandKitContext)!!.find { it.id == c.assetId }
                            }
                        // The PATCH URL is the color endpoint for the company or non-company
                        // context plus the asset id, so endpoint E and id 42 give "E/42".
                        val cacheKey = "${BrandKitAssetType.COLOR.endpoint(colors.brandKitContext.isCompany)}/${selectedAsset?.id}"

                        // A color of 0 means the picker returned no "item" extra, because
                        // getIntExtra falls back to 0 in that case.
                        if (selectedAsset != null && color != 0) {
                            // Only the clone gets the new value, so the cached asset stays
                            // unchanged unless the PATCH succeeds.
                            val clonedAsset = selectedAsset.clone()
                            clonedAsset.value = color.toHexColor()

                            colors.progressView()?.updateVisibility(View.VISIBLE)

                            FirestarterK(
                                url = cacheKey,
                                body = clonedAsset.json().toJsonRequestBody(),
                                method = MethodType.PATCH
                            ) { response ->
                                colors.progressView()?.updateVisibility(View.GONE)

                                if (response.result != null)
                                    // On success the new value is copied into the cached asset
                                    // before it is selected, so the list matches the server.
                                    colors.selectValue(selectedAsset.apply { value = clonedAsset.value }, key)
                                else
                                    colors.showError()
                            }
                        } else if (color != 0) {
                            // No linked asset exists for this key yet, so a fresh asset with only
                            // the value set is handed to saveAsset.
                            BrandKitAsset().apply {
                                value = color.toHexColor()
                            }.let { colors.saveAsset(it, key) }
                        } else {
                            // Nothing is saved, but the spinner shown while fetching still has to
                            // be hidden.
                            colors.progressView()?.updateVisibility(View.GONE)
                        }
                    }
                }
            }
        }
    }

    override val screen = DialogScreen.SETUP_PLACEHOLDERS_COLORS

    override fun cachedAssets(): List<BrandKitAsset>? = colorsFor(brandKitContext)

    override fun idOf(asset: BrandKitAsset): Long = asset.id

    override fun BrandKitAsset.getValueText(): String = hexCode

    override fun ViewGroup.openPicker(key: String, asset: BrandKitAsset?) {
        // The picker opens on the current color, or on black or white for those keys when they are
        // unset; other unset keys pass null.
        val standardColor = when {
            asset != null -> asset.color
            key == "colour_black" -> Color.BLACK
            key == "colour_white" -> Color.WHITE
            else -> null
        }

        // With no attached activity no intent is built and the picker is not opened.
        activity?.let {
            it.createIntent(
                ColorPickerActivity::class.java,
                "argDisableNoColorOption" to true,
                "argBrandKitContext" to brandKitContext.ordinal,
                "item" to standardColor
            )
        }?.let { this@SetupPlaceholdersColors.startActivityForResult(it, 9103) }
    }

    /**
     * The row's second child shows the hex text and its third child shows the color swatch.
     */
    override fun ViewGroup.bindViews(key: String, asset: BrandKitAsset?) {
        (getChildAt(1) as? TextView)?.text =
            asset?.hexCode ?: when (key) {
                "colour_black" -> "#000000"
                "colour_white" -> "#FFFFFF"
                else -> null
            }

        (getChildAt(2) as? ImageView)?.let { circle ->
            val color =
                asset?.color ?:
                when (key) {
                    "colour_black" -> Color.BLACK
                    "colour_white" -> Color.WHITE
                    else -> null
                }

            // An unset key with no default shows a stroked empty circle instead of a tint.
            if (color != null)
                circle.setImageTint(color)
            else
                circle.setImage(R.drawable.solid_circle_stroked)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes, and cancelled picks, are left to the superclass alone.
        if (requestCode == 9103 && resultCode == Activity.RESULT_OK) {
            val key = currentKey
            val color = data?.getIntExtra("item", 0) ?: 0

            // The flags are boxed so both fetch coroutines and checkCompletion read and write the
            // same values.
            val error = Ref.BooleanRef()
            val contentLoaded = Ref.BooleanRef()
            val colorsLoaded = Ref.BooleanRef()

            // A non-null cache counts as loaded. For example, cached content with no cached colors
            // starts only the color fetch, and that fetch's checkCompletion call does the work.
            contentLoaded.element = contentsFor(brandKitContext) != null
            colorsLoaded.element = colorsFor(brandKitContext) != null

            // With both caches already present no fetch is needed, so completion runs at once
            // without the spinner.
            if (contentLoaded.element && colorsLoaded.element)
                lifecycleScope.launch { checkCompletion(contentLoaded, colorsLoaded, error, this@SetupPlaceholdersColors, key, color) }
            else
                progressView()?.updateVisibility(View.VISIBLE)

            // The fetch uses refresh = true. Any non-Success result sets the shared error flag,
            // and the flag is never cleared again.
            if (!contentLoaded.element) {
                lifecycleScope.launch(backgroundDispatcher) {
                    repository.fetchBrandKitAssets(
                        brandKitContext,
                        BrandKitAssetType.CONTENT,
                        activity,
                        refresh = true
                    ).takeIf { it !is NetworkResult.Success }?.let { error.element = true }

                    // The flag is set even after a failed fetch so that checkCompletion can still
                    // run and show the error.
                    contentLoaded.element = true
                    checkCompletion(contentLoaded, colorsLoaded, error, this@SetupPlaceholdersColors, key, color)
                }
            }

            if (!colorsLoaded.element) {
                lifecycleScope.launch(backgroundDispatcher) {
                    repository.fetchBrandKitAssets(
                        brandKitContext,
                        BrandKitAssetType.COLOR,
                        activity,
                        refresh = true
                    ).takeIf { it !is NetworkResult.Success }?.let { error.element = true }

                    colorsLoaded.element = true
                    checkCompletion(contentLoaded, colorsLoaded, error, this@SetupPlaceholdersColors, key, color)
                }
            }
        }
    }
}
