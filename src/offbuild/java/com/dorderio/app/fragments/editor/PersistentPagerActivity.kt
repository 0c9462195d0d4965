/*
 * Pager screen that keeps the last selected tab for each pager name in user preferences. Selecting
 * a page logs a switch, lets the base pager handle it, then saves the position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.put
import com.dorderio.core.util.toKey
import kotlin.math.max

abstract class PersistentPagerActivity : PagerActivity() {

    /**
     * Sets the lowest fallback start tab. With currentTab 0 and minTabPosition 1, initialPage
     * opens tab 1 when nothing is saved.
     */
    open val minTabPosition: Int = 0

    var currentTab: Int = defaultPage
        private set

    override fun updateDefaultPage(position: Int) {
        currentTab = position
    }

    // Reopens the tab last selected in this pager
    override fun initialPage(): Int =
        userPrefs.getInt("prefsKeyLastTabFor_$pagerName", max(currentTab, minTabPosition))

    abstract val pagerName: String

    override fun onPageSelected(position: Int) {
        // Reselecting the current tab logs no analytics event.
        if (position != currentPosition)
            Analytics.track("Switched $pagerName tab", mapOf("tab" to pages[position].name.toKey()))
        super.onPageSelected(position)
        userPrefs.put("prefsKeyLastTabFor_$pagerName", position)
    }
}
