/*
 * Shows the screen telling users the app is discontinued, handing its views to AppChangeManager,
 * which runs the sunset layout, the offer, the project transfer and the download. The activity
 * provides lazily found views and labels, and most overrides just forward to the inherited
 * defaults. setupViews first runs setupSunsetScreen, then sets up the close button, then fills the
 * header. onStart reapplies the transfer-only layout each time the screen becomes visible.
 */
package com.dorderio.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.CommandEvent
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppChangeManager
import com.dorderio.app.utilities.analyticsPrefix
import com.dorderio.app.utilities.isGuestUser
import com.dorderio.app.utilities.openSignIn
import com.dorderio.app.utilities.shouldExitOnClose
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.toast
import com.dorderio.logos.R

class AppDiscontinuedActivity : ToolbarActivity(), AppChangeManager {
    /**
     * Lazy lookups without locking rely on the views being read only on the main thread, after the
     * layout from layoutId is set.
     */
    private val bOffer by lazy(LazyThreadSafetyMode.NONE) { findViewById<Button>(R.id.bGetOffer) }
    private val bDownload by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bDownload) }
    override val descriptionView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDescription) }
    override val transferView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTransfer) }
    override val createAccountView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvCreateAccount) }
    override val offerView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvOffer) }
    /**
     * Lets the manager reach this activity as its toolbar host.
     */
    override val toolbarActivity: ToolbarActivity? get() = this

    override val app: App get() = super.app
    override val offerButton: Button get() = bOffer
    override val downloadView: View get() = bDownload
    /**
     * Source label passed on for analytics, built from the shared prefix so events from this
     * screen can be told apart.
     */
    override val sourcePath: String get() = "${analyticsPrefix()} sunsetting discontinued screen"

    /**
     * Closing either ends the process or falls back to the normal screen close, depending on
     * shouldExitOnClose.
     */
    override fun onClose() {
        if (shouldExitOnClose()) {
            System.exit(0) // Ends the whole process instead of only closing this screen
        } else {
            super.onClose()
        }
    }

    override fun layoutId(): Int = R.layout.fragment_app_discontinued

    override fun setupViews(savedInstanceState: Bundle?) {
        setupSunsetScreen(savedInstanceState)

        findViewById<View>(R.id.bClose).run {
            // The close button shows only for guest users and only when closing would not exit the
            // process; tapping it prompts a sign-in instead of closing.
            visibility = if (!shouldExitOnClose() && isGuestUser()) View.VISIBLE else View.GONE

            val activity  = this@AppDiscontinuedActivity
            setOnClickListener {
                toast("Try logging in with a registered user")
                openSignIn(activity, callback = null)
            }
        }

        updateHeader()
    }

    fun updateHeader() {
        // Only FLUER_LOGO gets the Fluer icon and the logo-generator subtitle; every other app
        // gets the default icon and the design/photo/video subtitle.
        val fluer = app == App.FLUER_LOGO
        // Fluer icon drawable, otherwise the default app icon drawable
        findViewById<ImageView>(R.id.ivIcon).setImageResource(
            2131231009.takeIf { fluer }
                ?: 2131231006
        )
        findViewById<TextView>(R.id.tvAppName).setText(app.displayName())
        findViewById<TextView>(R.id.tvAppSubtitle).text =
            getStringResource(R.string.ai_logo_generator.takeIf { fluer } ?: R.string.ai_design_photo_video)
    }

    /**
     * The safe cast makes this null when the view is missing or is not a TextView, so accessView
     * can be null.
     */
    private val tvDorderio by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvDorderio) as? TextView }
    override val accessView: TextView? get() = tvDorderio

    override fun onStart() {
        super.onStart()
        applyTransferOnlyLayout()
    }

    override fun onEventMainThread(event: CommandEvent) {
        // Sends command events to AppChangeManager's handling rather than ToolbarActivity's.
        super<AppChangeManager>.onEventMainThread(event)
    }
}
