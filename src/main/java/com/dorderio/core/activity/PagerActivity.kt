/*
 * Builds each page's fragment on demand from the pages list through a ViewPager2
 * FragmentStateAdapter and stores the page's index in its arguments. Page selections are routed to
 * onPageSelected, which records currentPosition and hands the position to updateDefaultPage.
 */
package com.dorderio.core.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dorderio.app.Screen
import com.dorderio.core.R
import com.dorderio.core.fragment.ScreenFragment

/**
 * An activity that pages through screens, opening at initialPage.
 */
abstract class PagerActivity : ToolbarActivity() {
    abstract val pages: List<Screen>

    open val defaultPage: Int get() = 0

    /**
     * By default this opens at defaultPage. A subclass can override either member.
     */
    open fun initialPage(): Int = defaultPage

    /**
     * Told each selected page, to open at it next time.
     */
    open fun updateDefaultPage(position: Int) {}

    /**
     * The selected page; -1 before the first.
     */
    var currentPosition = -1
        private set

    override fun layoutId() = R.layout.activity_pager

    override fun setupViews(savedInstanceState: Bundle?) {
        val pager = findViewById<ViewPager2>(R.id.pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = pages.size

            // Any arguments that create() set are kept, and ARG_POSITION is added. Page 2, for
            // example, gets ARG_POSITION 2.
            override fun createFragment(position: Int): Fragment =
                pages[position].create().apply { arguments = (arguments ?: Bundle()).apply { putInt(ScreenFragment.ARG_POSITION, position) } }
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = this@PagerActivity.onPageSelected(position)
        })
        // The jump to initialPage happens only on a fresh start and is made without animation. It
        // is skipped when state was saved.
        if (savedInstanceState == null) pager.setCurrentItem(initialPage(), false)
    }

    /**
     * Overrides must call super, or currentPosition and updateDefaultPage stop following the
     * pager.
     */
    open fun onPageSelected(position: Int) {
        currentPosition = position
        updateDefaultPage(position)
    }
}
