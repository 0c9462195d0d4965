/*
 * Takes the link that opened this activity, makes sure the user is signed in, then sends it to the
 * unlock flow or the workspace flow by its route. Any other route closes the activity. The unlock
 * flow either opens UpgradeActivity here or sends the user back to the app named by the link's
 * scheme parameter. That hand-off happens only if that app is installed and the one-time
 * "sign_up_unlock" key is unused. The workspace flow loads industries into Cache when needed, with
 * a progress dialog. A new workspace goes on to the Dorderio app; anything else goes to the
 * upgrade target.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Industry
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.canUnlockInOriginApp
import com.dorderio.app.utilities.launchOriginApp
import com.dorderio.app.utilities.markUsed
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.showAppNotInstalledDialog
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.app.utilities.usedOneTimeKeys
import com.dorderio.app.utilities.userName
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.base.string
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Where the app's links land (dorderio.apps://dorderio-logo/<route>?..., or <app_scheme>://<route>?...):
 * "unlock" (?unlock=<type>&scheme=<origin app>) unlocks a feature, "workspace"
 * (?workspace=<sub domain>&campaign=<campaign>) goes on to create a workspace. Any other link closes it.
 */
class RedirectActivity : ToolbarActivity() {

    override fun layoutId() = R.layout.activity_redirect

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so recreation does not handle the link twice
        if (savedInstanceState == null) {
            // A link without data finishes at once; returning finish() works because it returns
            // Unit.
            val uri = intent.data ?: return finish()
            // lifecycleScope cancels the handling if the activity is destroyed while it is
            // suspended.
            lifecycleScope.launch { handleDynamicLink(uri, uri.toString()) }
        }
    }

    /**
     * Unlock flow; the unlock type is lazy, so the query is read only by the branches that use it.
     */
    private class RedirectGeneric24(
            private val uriRef: Uri,
            private val activity: RedirectActivity,
            private val unlockTypeViaFluer: Lazy<String>
    ) {
        suspend operator fun invoke() {
            // When the unlock cannot go through the origin app, it happens here: the key is marked
            // and the upgrade screen opens.
            if (!canUnlockInOriginApp()) {
                activity.toast(getFormattedString(R.string.thanks_s, userName()))
                "sign_up_unlock".markUsed(true, false)

                // REORDER_TO_FRONT brings an existing UpgradeActivity forward instead of stacking
                // a new one; the block then finishes this activity.
                activity.startActivityThen(activity.createIntent(UpgradeActivity::class.java, "UNLOCKED_VIA_FLUER" to true)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                ) {
                    activity.finish()
                }

                return
            }

            // The app that sent the user here, identified by its scheme
            val originApp = uriRef.getQueryParameter("scheme")?.let { osScheme ->
                App.entries.find { app ->
                    app.scheme == osScheme
                }
            }

            // A missing scheme parameter, an unknown scheme or an app that is not installed all
            // lead to the dialog; this activity closes when it is dismissed.
            if (originApp == null || !originApp.isInstalled(activity)) {
                activity.showAppNotInstalledDialog()?.setOnDismissListener { activity.finishOnDialogDismiss(it) }
            } else if (usedOneTimeKeys().contains("sign_up_unlock")) {
                val message = getFormattedString(
                        R.string.you_have_already_used_s_once_to_unlock_a_feature,
                        sharedPrefs().string("user_email")
                )
                // Only "br" and "export" get a title; any other type, including the empty default
                // when the parameter is absent, shows the message alone.
                val titleKey = when (unlockTypeViaFluer.value) {
                    "br" -> R.string.remove_background_for_free
                    "export" -> R.string.download_for_free
                    else -> null
                }

                activity.alertCompat(message, titleKey?.let { getStringResource(it) }) {
                    positiveButton { }
                }.showDialog()?.setOnDismissListener { activity.finishOnDialogDismiss(it) }
            } else {
                // The origin app gets the same type back, e.g. unlock=export becomes
                // "unlock?unlock=export"; the key is marked used only in the callback.
                activity.launchOriginApp(originApp, "unlock?unlock=${unlockTypeViaFluer.value}", false) {
                    "sign_up_unlock".markUsed()
                    activity.finish()
                }
            }
        }
    }

    // The workspace is new if no known industry uses it as its sub domain
    private class IsNewWorkspace(private val industries: List<Industry>?, private val workspace: String?) {
        /**
         * The caller runs this only when workspace and industries are both non-null, so !! holds;
         * an empty list counts as new.
         */
        operator fun invoke() = industries!!.all { ind -> ind.subDomain != workspace }
    }

    private class RedirectToCompanyCustomization(
            private val workspace: String?,
            private val campaign: String?,
            private val activity: RedirectActivity,
            private val uri: String
    ) {
        suspend operator fun invoke() {
            // Workspace "acme" with campaign "spring" gives "Create workspace acme from spring";
            // no workspace and an empty campaign give "Create workspace".
            val reason = "Create workspace${workspace?.let { " $it" } ?: ""}${if (!campaign.isNullOrEmpty()) " from $campaign" else ""}"

            // Industries are fetched only when a workspace must be checked against them, and
            // Cache.industries is read again afterwards.
            if (workspace != null && Cache.industries == null) {
                if (activity.showProgress()) {
                    // Dismissing the progress dialog mid-fetch closes the activity; the listener
                    // is cleared after the fetch so a later dismissal does not.
                    activity.progressDialog?.setOnDismissListener { finishOnWorkspaceDismiss(it) }
                    Dorderio.repository.fetchIndustries("en")
                    activity.progressDialog?.setOnDismissListener(null)
                } else {
                    activity.finish()

                    return
                }
            }

            val industries = Cache.industries

            // Still no industries after the fetch means the check cannot be made, so the error
            // shows only if the activity is running.
            if (workspace != null && industries == null) {
                if (activity.isRunning()) {
                    activity.showNetworkError()
                }
                activity.finish()

                return
            }

            // The list scan runs on the background dispatcher; a null workspace skips it and goes
            // to the upgrade branch.
            if (workspace != null && withContext(backgroundDispatcher) { IsNewWorkspace(industries, workspace).invoke() }) {
                activity.continueCompanyCustomization(uri)
            } else {
                if (activity.isRunning()) {
                    // The third argument is "business" plus the workspace, e.g. "businessacme", or
                    // plain "business" without one.
                    RedirectTarget.UPGRADE.open(
                            activity,
                            reason,
                            "business${workspace ?: ""}"
                    ) { finishActivityAndReturnDone() }
                } else
                    activity.finish()
            }
        }

        fun finishOnWorkspaceDismiss(notUsed: DialogInterface) {
            activity.finish()
        }

        fun finishActivityAndReturnDone() {
            activity.finish()
        }
    }

    /**
     * The dialog argument is unused; the signature matches a dismiss listener.
     */
    fun finishOnDialogDismiss(di: DialogInterface) {
        finish()
    }

    suspend fun handleDynamicLink(uri: Uri, uriString: String) {
        // A failed sign-in check shows the network error and closes, without looking at the route.
        if (Dorderio.accountRepository.ensureSignedIn())
            redirect(uri, uriString, uri.scheme)
        else {
            showNetworkError()
            finish()
        }
    }

    /**
     * Hands the link to the class of its route: the host in the app's own scheme, else the first
     * path segment.
     */
    private suspend fun redirect(uri: Uri, uriString: String, scheme: String?) {
        when (uri.route(scheme)) {
            "unlock" -> RedirectGeneric24(uri, this, lazy { uri.getQueryParameter("unlock").orEmpty() }).invoke()
            "workspace" -> RedirectToCompanyCustomization(uri.getQueryParameter("workspace"), uri.getQueryParameter("campaign"), this, uriString).invoke()
            else -> finish()
        }
    }

    /**
     * A new workspace is made in the Dorderio app: it opens at the link's route and query (or its
     * store page when it is not installed).
     */
    fun continueCompanyCustomization(uri: String) {
        val link = Uri.parse(uri)
        // For <app_scheme>://workspace?workspace=acme the Dorderio app is opened at
        // "workspace?workspace=acme"; the query stays encoded, and no query leaves "workspace?".
        openApp(App.DORDERIO, "${link.route(link.scheme)}?${link.encodedQuery.orEmpty()}")
        finish()
    }

    /**
     * <app_scheme>://unlock gives "unlock" from the host; with other schemes a link without path
     * segments gives null, which redirect treats as unknown.
     */
    private fun Uri.route(scheme: String?) = if (scheme == getStringResource(R.string.app_scheme)) host else pathSegments.firstOrNull()
}
