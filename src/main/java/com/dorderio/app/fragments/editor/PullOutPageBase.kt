package com.dorderio.app.fragments.editor

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.allowsFunction
import com.dorderio.app.utilities.restrictions
import com.dorderio.core.base.PageId
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.args
import com.dorderio.logos.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * A picker that pulls out over the editor with its pages under tabs: the subclass adds them in
 * addPages, each a screen with its title, and gives each page its arguments in setupPage.
 */
abstract class PullOutPageBase : ScreenFragment() {
    /**
     * A page to be: its screen, its tab title and the test key of its tab.
     */
    class PageItem(val page: PageId, val title: String, val elementId: String?)

    abstract val pageId: Screen

    override val screen: Screen? get() = pageId

    override val layoutId: Int get() = R.layout.fragment_paged_picker

    val pages = mutableListOf<PageItem>()

    val defaultPageCount: Int get() = pages.size

    /**
     * How many pages the pager keeps alive beside the shown one.
     */
    open val pageCount: Int get() = defaultPageCount

    /**
     * The page the picker opens at.
     */
    open val startPosition: Int get() = 0

    /**
     * Whether the pull-out takes its direction from where it is shown; pickers with a fixed
     * direction turn it off.
     */
    var implicitPresentationDirection = true

    val tabLayout: TabLayout? by ViewProperty<TabLayout?>(this, R.id.tabLayout, true)

    val pager: ViewPager2 by ViewProperty<ViewPager2>(this, R.id.pager)

    /**
     * Whether the restrictions (argRestrictions, else the user's) allow this function, such as
     * "vector_add".
     */
    val String.isActive: Boolean get() = arguments.restrictions().allowsFunction(this)

    fun addPage(page: PageId, @StringRes titleId: Int, elementId: String? = null) =
        addPageWithTitle(page, getStringResource(titleId), elementId)

    fun addPageWithTitle(page: PageId, title: String?, elementId: String? = null) {
        pages.add(PageItem(page, title.orEmpty(), elementId))
    }

    abstract fun addPages()

    /**
     * Called with each page's fragment before it is shown, to give it its arguments.
     */
    open fun setupPage(position: Int, page: PageId, pageFragment: ScreenFragment) {
        pageFragment.args.putInt(ARG_POSITION, position)
    }

    /**
     * The position of the first page of this screen, -1 when there is none.
     */
    fun getPageWithInitialFocus(page: PageId): Int = pages.indexOfFirst { it.page == page }

    override fun onCreateView(savedInstanceState: Bundle?) = initViews(savedInstanceState)

    open fun initViews(savedInstanceState: Bundle?) {
        pages.clear()
        addPages()
        pager.offscreenPageLimit = pageCount.coerceAtLeast(1)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = pages.size

            override fun createFragment(position: Int): Fragment =
                pages[position].page.create().also { setupPage(position, pages[position].page, it) }
        }
        tabLayout?.let { tabs ->
            TabLayoutMediator(tabs, pager) { tab, position ->
                tab.text = pages[position].title
                tab.contentDescription = pages[position].elementId
            }.attach()
        }
        if (savedInstanceState == null) pager.setCurrentItem(startPosition, false)
    }

    open fun onEventMainThread(event: Event) {}
}
