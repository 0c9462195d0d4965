/*
 * Reports the outcome of creating a design from an image: success shows a toast with the reason
 * and a string resource, and failure shows an error message with a failure text resource.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.logos.R
import org.json.JSONObject

fun showCreateDesignFromImageResult(response: ApiResponse<JSONObject?>, fragment: Fragment, reason: String) {
    if (response.success) {
        // Both branches hide loading only on these two screen types, and a detached fragment
        // returns before any message.
        if (fragment is ScreenFragment) fragment.loadingVisibility = View.GONE
        else (fragment as? DialogScreenFragment)?.setLoadingVisibility(View.GONE)

        (fragment.activity ?: return).showToast(reason, getStringResource(R.string.finished))

    } else {
        if (fragment is ScreenFragment) fragment.loadingVisibility = View.GONE
        else (fragment as? DialogScreenFragment)?.setLoadingVisibility(View.GONE)

        (fragment.activity ?: return).offerSupport(
            reason,
            messageRes = R.string.failed_to_create_project_from_template_please_contact_s
        )
    }
}
