package com.dorderio.core.activity

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.dorderio.core.R
import com.dorderio.core.fragment.ScreenFragment

/**
 * An activity that shows one screen fragment under a toolbar. Started with the fragment's class name in
 * EXTRA_SCREEN_FRAGMENT, it shows that fragment with its extras as arguments; subclasses show theirs.
 */
open class ContainerActivity : ToolbarActivity() {
    companion object {
        const val EXTRA_SCREEN_FRAGMENT = "argScreenFragment"
    }

    enum class ToolbarMode { TOOLBAR, TRANSPARENT_TOOLBAR, NO_TOOLBAR }

    open val toolbarMode: ToolbarMode get() = ToolbarMode.TOOLBAR

    /**
     * The colour of the toolbar's title and close icon; 0 keeps the theme's.
     */
    open val toolbarColor: Int get() = 0

    val extras: Bundle get() = intent.extras ?: Bundle()

    override fun layoutId() = R.layout.activity_container

    fun rootContainer(): ViewGroup? = findViewById(R.id.rootContainer)

    fun contentContainer(): ViewGroup? = findViewById(R.id.contentContainer)

    override fun setupViews(savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = title
        toolbar.setNavigationOnClickListener { onClose() }
        when (toolbarMode) {
            ToolbarMode.TOOLBAR -> {}
            ToolbarMode.TRANSPARENT_TOOLBAR -> {
                // The content goes under the toolbar
                toolbar.setBackgroundColor(Color.TRANSPARENT)
                (contentContainer()?.layoutParams as? RelativeLayout.LayoutParams)?.removeRule(RelativeLayout.BELOW)
            }
            ToolbarMode.NO_TOOLBAR -> toolbar.visibility = View.GONE
        }
        if (toolbarColor != 0) {
            toolbar.setTitleTextColor(toolbarColor)
            toolbar.navigationIcon?.mutate()?.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN)
        }

        val fragmentClass = extras.getString(EXTRA_SCREEN_FRAGMENT)
        if (savedInstanceState == null && fragmentClass != null)
            showScreenFragment(supportFragmentManager.fragmentFactory.instantiate(classLoader, fragmentClass).apply { arguments = extras } as ScreenFragment)
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        findViewById<Toolbar>(R.id.toolbar)?.title = title
    }

    /**
     * Shows the fragment in the content container, in place of the one shown before.
     */
    fun showScreenFragment(fragment: ScreenFragment) {
        supportFragmentManager.beginTransaction().replace(R.id.contentContainer, fragment, fragment.name).commitNow()
    }

    override fun onClose() {
        val fragment = supportFragmentManager.findFragmentById(R.id.contentContainer) as? ScreenFragment
        // A screen shown over another on the back stack goes back to it; the last one closes the activity.
        if (fragment?.onBackPressed() != true) {
            if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack() else super.onClose()
        }
    }
}
