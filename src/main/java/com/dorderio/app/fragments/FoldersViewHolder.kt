/*
 * Hosts a folders fragment inside a RecyclerView row and shows or removes it as the row is
 * attached or detached. The companion finds the holder in a screen fragment's list through a view
 * tag and forwards attach and detach calls to it. attach inflates a container and creates the
 * fragment from foldersScreen once the callback given to onLayoutChanged runs. It lets the
 * subclass configure the fragment, adds it, and after a delay makes the row wrap its content. Two
 * SparseBooleanArrays keyed by fragment hashCode record pending attaches and running detaches, so
 * a detach that lands mid-attach makes the delayed step remove the fragment instead of showing it.
 */
package com.dorderio.app.fragments

import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.findScreenFragment
import com.dorderio.core.util.isDisplayed
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.Logs
import com.dorderio.core.util.logException
import com.dorderio.logos.R
import java.util.concurrent.CancellationException

abstract class FoldersViewHolder<T>(recycler: Recycler<T>?, v: View) : RecyclerViewHolder<T>(recycler, v, false) {
    companion object {
        /**
         * Every holder's itemView gets this tag, and foldersViewHolder looks it up with
         * findViewWithTag, so only the first tagged view in a list is found.
         */
        private const val FOLDERS_VIEW = "FOLDERS_VIEW_EXECUTE_LAYOUT_CHANGES_IMMEDIATELY"

        /**
         * Only fragments showing one of these screens are searched for a folders row.
         */
        private val screensWithFolders = listOf(Screen.BRAND_KIT_IMAGES, Screen.BRAND_KIT_LOGOS, Screen.BRAND_KIT_ICONS)

        fun attach(fragment: ScreenFragment) {
            if (fragment.isAlive)
                fragment.foldersViewHolder?.attach()
        }

        fun detach(fragment: ScreenFragment) {
            fragment.foldersViewHolder?.detach()
        }

        /**
         * Yields null when the screen is unknown or not listed, when the fragment is not displayed
         * or not a Recycler, or when no tagged view exists; other throwables are logged and also
         * give null.
         */
        private val ScreenFragment.foldersViewHolder: FoldersViewHolder<*>?
            get() = try {
                val screen = screen()

                if (screen == null || !screensWithFolders.contains(screen) || !isDisplayed())
                    null
                else {
                    (this as? Recycler<*>)?.recyclerView?.let { recyclerView ->
                        recyclerView.findViewWithTag<View>(FOLDERS_VIEW)?.let { v ->
                            recyclerView.findContainingViewHolder(v) as? FoldersViewHolder<*>
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation keeps propagating instead of
                // being logged.
                throw e
            } catch (e: Throwable) {
                logException(5, e)
                null
            }
    }

    abstract val foldersScreen: Screen

    abstract fun ScreenFragment.setFoldersFragment(): ScreenFragment

    /**
     * A non-empty detaching array means a detach is running, and attach bails out both before and
     * inside the layout callback.
     */
    private val detaching = SparseBooleanArray()
    private val attaching = SparseBooleanArray()

    init {
        recycler?.fixOutOfBoundsViewMarginFor(v)

        v.tag = FOLDERS_VIEW
    }

    /**
     * Rows show nothing from the item itself; all content comes from the hosted fragment.
     */
    override fun bind(position: Int, item: T) = Unit

    override fun attach() {
        if (detaching.size() != 0)
            return

        val v = itemView as ViewGroup

        // If there is no inflater, attach returns without creating any fragment.
        if (v.childCount == 0)
            recycler?.inflater()?.inflate(R.layout.folders_container, v, true) ?: return

        v.onLayoutChanged {
            if (detaching.size() != 0)
                return@onLayoutChanged

            val foldersScreen = foldersScreen
            val foldersFragment = foldersScreen.create()
            val hashCode = foldersFragment.hashCode()

            // Marks this attach as pending; detach deletes this key, which is how the delayed step
            // below learns it was interrupted.
            attaching.put(hashCode, true)

            Logs.i("Attaching folders $hashCode in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

            try {
                // The container may have been cleared by detach in the meantime
                if (childCount == 0)
                    recycler?.inflater()?.inflate(R.layout.folders_container, this, true) ?: return@onLayoutChanged

                foldersFragment.setFoldersFragment()

                val screenFragment = recycler?.getFragment() as? ScreenFragment
                if (screenFragment != null)
                    screenFragment.replaceChildFragment(foldersFragment, R.id.foldersContainer, addToBackStack = false)
                else
                    recycler?.toolbarActivity()?.replaceFragment(foldersFragment, R.id.foldersContainer, addToBackStack = false)

                // If the key is still present, the row is shown at wrap-content height; if detach
                // removed it meanwhile, the fragment added just above is removed again.
                runDelayed {
                    if (attaching[hashCode]) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        requestLayout()
                        Logs.i("Attached folders $hashCode in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

                        attaching.delete(hashCode)
                    } else {
                        try {
                            val recycler = recycler

                            // Removal runs when there is no recycler, no fragment, or a live
                            // fragment; when the child-manager chain yields null, the activity's
                            // removeFragment is used instead.
                            if (recycler == null || recycler.getFragment() == null || recycler.getFragment()?.isAlive == true)
                                recycler?.getFragment()?.childFragmentManager?.beginTransaction()?.remove(foldersFragment)?.commitNowAllowingStateLoss() ?: recycler?.toolbarActivity()?.removeFragment(foldersFragment)

                            Logs.i("Stopped attaching folders $hashCode in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")
                        } catch (e: Throwable) {
                            if (e is CancellationException)
                                throw e

                            logException(5, e)
                        }
                    }
                }
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                logException(6, e)
            }
        }
    }

    override fun detach() {
        // Matches where attach added the fragment: the owning fragment's child manager first, else
        // the activity's support manager.
        val fm = recycler?.getFragment()?.childFragmentManager ?: recycler?.toolbarActivity()?.supportFragmentManager

        fm?.findScreenFragment { fragment -> fragment.screen() == foldersScreen }?.let { foldersFragment ->
            if (!detaching[foldersFragment.hashCode()]) {
                detaching.put(foldersFragment.hashCode(), true)
                // Clearing the pending attach makes attach's delayed step remove the fragment
                // instead of showing it.
                attaching.delete(foldersFragment.hashCode())

                Logs.i("Detaching folders ${foldersFragment.hashCode()} in ${recycler?.hashCode()} (VH ${this.hashCode()})")
                try {
                    fm.beginTransaction().remove(foldersFragment).commitNow()
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e

                    logException(5, e)
                }
                // Pins the current height so the row keeps its size after its children are
                // removed; an unmeasured row with height 0 falls back to MATCH_PARENT.
                itemView.layoutParams.height = if (itemView.height > 0) itemView.height else ViewGroup.LayoutParams.MATCH_PARENT
                (itemView as? ViewGroup)?.removeAllViews()

                Logs.i("Detached folders ${foldersFragment.hashCode()} in ${recycler?.hashCode()} (VH ${this.hashCode()})")
                // Clearing the flag lets a later attach proceed.
                detaching.delete(foldersFragment.hashCode())
            }
        }
    }
}
