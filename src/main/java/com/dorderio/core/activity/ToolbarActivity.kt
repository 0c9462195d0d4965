package com.dorderio.core.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.CommandEvent
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.fragment.Transition
import com.dorderio.core.fragment.replaceFragment
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.dismissDialog
import com.dorderio.core.util.makeSnackbar
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showProgressDialog
import com.dorderio.logos.R
import com.google.android.material.snackbar.Snackbar
import de.greenrobot.event.EventBus

/**
 * The base of the app's activities: sets the layout, lets the subclass set up its views, receives
 * the command events sent on the event bus while it exists, closes through onClose, and shows the
 * dialog screens.
 */
abstract class ToolbarActivity : AppCompatActivity() {
    @LayoutRes
    abstract fun layoutId(): Int

    open fun setupViews(savedInstanceState: Bundle?) {}

    /**
     * Between onPause and onResume.
     */
    var isPaused = false
        private set

    /**
     * Between onStart and onStop: the user sees the activity.
     */
    var isForeground = false
        private set

    /**
     * Set while a layout change waits for the activity to come back to the foreground.
     */
    var isLayoutBlocked = false
        private set

    fun setLayoutBlocked(blocked: Boolean) {
        isLayoutBlocked = blocked
    }

    override fun onStart() {
        super.onStart()
        isForeground = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onPause() {
        isPaused = true
        super.onPause()
    }

    override fun onStop() {
        isForeground = false
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onClose()
        })
        setupViews(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        progressDialog?.dismissDialog()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * What closing the screen does, by back press or a close button: finishing it.
     */
    open fun onClose() {
        finish()
    }

    /**
     * Closes the pull-out shown over the activity: here, the screen the activity shows.
     */
    fun dismissOverlay(animate: Boolean) = onClose()

    open fun onEventMainThread(event: CommandEvent) {}

    /**
     * Sent when the user changed the app's language: the screen is made again in it.
     */
    class LanguageChangeEvent

    fun onEventMainThread(event: LanguageChangeEvent) = recreate()

    /**
     * Neither finishing nor destroyed: the activity can still show dialogs and start others.
     */
    fun isRunning(): Boolean = !isFinishing && !isDestroyed

    /**
     * The progress dialog showProgress showed last; it is dismissed with the activity.
     */
    var progressDialog: Dialog? = null
        private set

    /**
     * Shows the progress dialog in place of the one shown before; false when the activity is no
     * longer running or the dialog could not be shown.
     */
    suspend fun showProgress(): Boolean {
        if (!isRunning()) return false
        progressDialog?.dismissDialog()
        progressDialog = showProgressDialog()
        return progressDialog != null
    }

    /**
     * Starts the activity of the intent, then runs then (such as finishing this one).
     */
    fun startActivityThen(intent: Intent, then: () -> Unit) {
        startActivity(intent)
        then()
    }

    /**
     * Whether the toolbar casts a shadow over the screen.
     */
    fun hasElevatedToolbar(): Boolean = (findViewById<android.view.View>(R.id.toolbar)?.elevation ?: 0f) > 0f

    /**
     * Shows the message at the bottom of the screen, on the colour when one is given; the action dismisses it.
     */
    fun showSnackbar(message: CharSequence, duration: Int = Snackbar.LENGTH_LONG, @ColorInt color: Int = 0, action: CharSequence? = null) =
        makeSnackbar(message, duration, color, action)

    fun show(screen: DialogScreen, vararg args: Pair<String, Any?>) {
        screen.create().apply { if (args.isNotEmpty()) arguments = bundleOf(*args) }.show(supportFragmentManager, screen.name)
    }

    /**
     * Shows the fragment in a container of this activity's layout.
     */
    fun replaceFragment(fragment: Fragment, @IdRes containerId: Int, transition: Transition? = null, addToBackStack: Boolean = false, keepPrevious: Boolean = false) =
        supportFragmentManager.replaceFragment(fragment, containerId, transition, addToBackStack, keepPrevious)

    fun removeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commitNow()
    }

    /**
     * Folds away the pull-out picker the activity shows, if any, once a pick is made in it.
     */
    open fun collapse(animated: Boolean) {}

    fun showDialogFragment(fragment: DialogFragment) {
        fragment.show(supportFragmentManager, fragment.javaClass.simpleName)
    }

    /**
     * Asks whether to transfer again the projects that another request already asked for.
     */
    fun showTransferConfirmationDialog(source: String, sourceUserId: String, originalRequesterId: String, onConfirm: () -> Unit) =
        showTransferDialog(getFormattedString(R.string.a_transfer_from_s1_was_already_requested_by_s2_etc, source, originalRequesterId), onConfirm)

    /**
     * Offers to hand the transfer to the target app when the server could not take it.
     */
    fun showSupportDialog(source: String, sourceUserId: String, onConfirm: () -> Unit) =
        showTransferDialog(getFormattedString(R.string.we_could_not_start_the_transfer_from_s1_for_s2_etc, source, sourceUserId), onConfirm)

    private fun showTransferDialog(message: String, onConfirm: () -> Unit) {
        createAlert(title = getString(R.string.transfer_your_projects), message = message) {
            positiveButton(R.string.transfer) { onConfirm() }
            negativeButton {}
        }.showDialog()
    }
}
