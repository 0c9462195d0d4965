package com.dorderio.core.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.core.R
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import com.dorderio.core.util.makeSnackbar
import de.greenrobot.event.EventBus

/**
 * A screen of the app, shown in a hosting activity. The subclass gives its layout and fills its views
 * in onCreateView(Bundle?), once the layout is inflated.
 */
abstract class ScreenFragment : Fragment() {
    companion object {
        /**
         * The argument that holds the screen's position in its pager.
         */
        const val ARG_POSITION = "argPosition"
    }

    /**
     * The Screen entry that creates this fragment, null for screens that have none.
     */
    open val screen: Screen? get() = null

    fun screen(): Screen? = screen

    open val name: String get() = screen?.name ?: javaClass.simpleName

    @get:LayoutRes
    abstract val layoutId: Int

    /**
     * Inflated instead when layoutId is 0.
     */
    @get:LayoutRes
    open val fallbackLayoutId: Int get() = 0

    /**
     * The visibility of the screen's progress view (progressMain), GONE when it has none.
     */
    var loadingVisibility: Int
        get() = view?.findViewById<View>(R.id.progressMain)?.visibility ?: View.GONE
        set(value) {
            view?.findViewById<View>(R.id.progressMain)?.visibility = value
        }

    fun position(): Int = arguments?.getInt(ARG_POSITION) ?: 0

    /**
     * The snackbar the screen shows now, dismissed when the user goes on.
     */
    var snackbarRef: WeakReference<Snackbar>? = null

    val isLandscape: Boolean get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val isTablet: Boolean get() = com.dorderio.app.utilities.isTablet

    /**
     * Called with true when the screen comes into the user's view (it resumes) and with false when
     * it leaves it.
     */
    open fun onVisibleToUserChanged(visibleToUser: Boolean) {}

    /**
     * A screen with an onEventMainThread takes the commands sent on the event bus while it is started.
     */
    private val takesEvents: Boolean get() = javaClass.methods.any { it.name == "onEventMainThread" }

    override fun onStart() {
        super.onStart()
        if (takesEvents) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (takesEvents) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        onVisibleToUserChanged(true)
    }

    override fun onPause() {
        onVisibleToUserChanged(false)
        super.onPause()
    }

    open fun onCreateView(savedInstanceState: Bundle?) {}

    /**
     * Shows the fragment in a container of this screen's view.
     */
    fun replaceChildFragment(fragment: Fragment, @IdRes containerId: Int, transition: Transition? = null, addToBackStack: Boolean = false) =
        childFragmentManager.replaceFragment(fragment, containerId, transition, addToBackStack)

    /**
     * Closes the screen, with the pull-out it is shown in.
     */
    fun close() {
        (activity as? com.dorderio.core.activity.ToolbarActivity)?.dismissOverlay(true)
    }

    /**
     * Shows the message at the bottom of the screen, on the colour when one is given; the action dismisses it.
     */
    fun showSnackbar(message: CharSequence, duration: Int = Snackbar.LENGTH_LONG, @ColorInt color: Int = 0, action: CharSequence? = null) =
        activity?.makeSnackbar(message, duration, color, action)

    fun showSnackbar(@StringRes message: Int, duration: Int = Snackbar.LENGTH_LONG, @ColorInt color: Int = 0, @StringRes action: Int = 0) =
        showSnackbar(getString(message), duration, color, if (action != 0) getString(action) else null)

    /**
     * True when the screen took the back press itself.
     */
    open fun onBackPressed(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId.takeIf { it != 0 } ?: fallbackLayoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreateView(savedInstanceState)
    }
}
