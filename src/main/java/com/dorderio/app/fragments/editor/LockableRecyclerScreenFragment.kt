package com.dorderio.app.fragments.editor

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.paginationData
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.Pager
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Searchable
import com.dorderio.logos.R

/**
 * A list screen whose items come from a cache (getCache) that fetchItems fills from the server, page
 * by page where the list pages. Rows before the items (headerViewCount) are of view type -2, the
 * loading row after them while more pages can come of view type -1. Screens shown in a pull-out
 * picker tell it through isLockable and lockOnScroll whether their scrolling locks it.
 */
abstract class LockableRecyclerScreenFragment<T> : RecyclerScreenFragment<T>() {
    companion object {
        /**
         * When each list (by dataKey) was last fetched, while the app runs.
         */
        private val cacheTimestamps = mutableMapOf<String, Long>()

        const val KEY_SEARCH_TEXT = "search_query"
    }

    /**
     * The layout of the screen; it holds the recyclerView, and may hold progressMain and tvEmpty.
     */
    open val layoutResId: Int get() = super.layoutId

    override val layoutId: Int get() = layoutResId

    /**
     * The rows before the items.
     */
    open val headerViewCount: Int get() = getStaticItemCount()

    open fun getStaticItemCount(): Int = 0

    final override val headerCount: Int get() = headerViewCount

    /**
     * The loading row after the items, while the list pages and the server has more.
     */
    final override val footerCount: Int get() = if (paginationSupported() && items.isNotEmpty() && paginationData().hasMore) 1 else 0

    /**
     * Whether the list is fetched page by page.
     */
    open val paginated: Boolean get() = true

    /**
     * Shown while the list has nothing yet and its first fetch runs.
     */
    open val placeholderItems: List<T> get() = emptyList()

    /**
     * A fetch runs.
     */
    var refreshing = false

    /**
     * The screen is in the user's view.
     */
    var visibleToUser = false
        private set

    val repository get() = Dorderio.repository

    val displaySize: Point get() = resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    open fun getCache(): List<T> = loadItems()

    /**
     * Fetches the list from the server (its first page when refresh is true, else the next one),
     * puts it in the cache and shows it; the base has no server and shows the cache.
     */
    open fun fetchItems(refresh: Boolean) {
        refreshFromCache()
        hideProgress()
    }

    fun refreshFromCache() = setItems(getCache())

    override fun refreshFromNetwork() {
        if (items.isEmpty())
            setItems(placeholderItems)
        showProgress()
        fetchItems(true)
    }

    override fun refresh() = refreshFromNetwork()

    /**
     * Fetches the list again, whatever the cache holds.
     */
    fun reload() {
        invalidateCache()
        refresh()
    }

    open fun dataKey(): String = name

    open fun needsInitialFetch(): Boolean = needsRefresh()

    open fun needsRefresh(): Boolean = needsRefresh(dataKey())

    /**
     * The list under the key was not fetched since the app started or since its cache was invalidated.
     */
    open fun needsRefresh(dataKey: String): Boolean = dataKey !in cacheTimestamps

    fun updateCacheTimestamp(dataKey: String) {
        cacheTimestamps[dataKey] = System.currentTimeMillis()
    }

    fun invalidateCache() {
        cacheTimestamps.remove(dataKey())
    }

    open fun setItems(items: Collection<T>?) {
        this.items = items?.toList() ?: emptyList()
        refreshAdapter()
    }

    open fun add(item: T) = add(items.size, item)

    fun add(position: Int, item: T) {
        items = items.toMutableList().apply { add(position, item) }
        adapter?.notifyItemInserted(toAdapterPosition(position))
        updateEmptyView()
    }

    open fun addAll(position: Int, items: Collection<T>) {
        this.items = this.items.toMutableList().apply { addAll(position, items) }
        adapter?.notifyItemRangeInserted(toAdapterPosition(position), items.size)
        updateEmptyView()
    }

    /**
     * Adds a fetched page after the items.
     */
    fun addPage(items: Collection<T>) {
        addAll(this.items.size, items)
        refreshAdapter()
    }

    /**
     * Removes the item; gives it back, or null when the list does not hold it.
     */
    open fun remove(item: T): T? {
        val position = items.indexOf(item)
        if (position < 0)
            return null
        items = items.toMutableList().apply { removeAt(position) }
        adapter?.notifyItemRemoved(toAdapterPosition(position))
        updateEmptyView()
        return item
    }

    /**
     * Removes the first item that matches; gives it back, or null when none does.
     */
    fun removeItem(predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)?.let { remove(it) }

    /**
     * Puts the item at the position; gives back the item it replaces.
     */
    open fun set(position: Int, item: T): T {
        val old = items[position]
        items = items.toMutableList().apply { set(position, item) }
        adapter?.notifyItemChanged(toAdapterPosition(position))
        return old
    }

    /**
     * Puts the item in place of the first that matches (by default, the item itself, to show it
     * again); gives its position, or -1 when none does.
     */
    fun updateItem(item: T, predicate: (T) -> Boolean = { it == item }): Int {
        val position = items.indexOfFirst(predicate)
        if (position >= 0)
            set(position, item)
        return position
    }

    fun refreshAdapter() {
        adapter?.notifyDataSetChanged()
        updateEmptyView()
    }

    fun notifyItemsChanged() = refreshAdapter()

    fun toAdapterPosition(position: Int): Int = position + headerCount

    fun scrollToPositionWithOffset(adapterPosition: Int, offset: Int) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(adapterPosition, offset)
    }

    open fun isEmpty(): Boolean = items.isEmpty()

    /**
     * Whether tvEmpty shows emptyTextId.
     */
    open fun showEmptyView(): Boolean = isEmpty() && !refreshing

    open fun emptyTextId(): Int = 0

    private fun updateEmptyView() {
        val tvEmpty = view?.findViewById<TextView>(R.id.tvEmpty) ?: return
        val textId = emptyTextId()
        val show = textId != 0 && showEmptyView()
        tvEmpty.visibility = if (show) View.VISIBLE else View.GONE
        if (show)
            tvEmpty.setText(textId)
    }

    override fun showProgress(message: Int) {
        refreshing = true
        progressMain?.visibility = View.VISIBLE
        updateEmptyView()
    }

    override fun hideProgress() {
        refreshing = false
        progressMain?.visibility = View.GONE
        updateEmptyView()
    }

    /**
     * Whether the list pages now.
     */
    open fun paginationSupported(): Boolean = paginated

    /**
     * The next page is fetched when the last visible row is this close to the end.
     */
    open fun paginationThreshold(): Int = 5

    open fun isFullSpan(item: T): Boolean = false

    open fun animateItems(): Boolean = true

    /**
     * How long onRefresh waits before it fetches, in ms.
     */
    open fun refreshDelay(): Long = 0L

    /**
     * Whether the screen refreshes each time it starts (when needsRefresh), rather than once when
     * its view is made.
     */
    open fun refreshesOnStart(): Boolean = false

    /**
     * Whether the screen can lock the pull-out picker that shows it.
     */
    open fun isLockable(): Boolean = true

    /**
     * Whether scrolling the list locks the pull-out picker.
     */
    open fun lockOnScroll(): Boolean = true

    /**
     * Whether the screen scrolls its own content, rather than its host scrolling it.
     */
    open fun doesOwnScrolling(): Boolean = false

    /**
     * The view that takes the elevation of the host's toolbar.
     */
    open fun getElevationView(): View? = null

    /**
     * Whether the screen pads itself for the system bars.
     */
    open fun handlesInsets(): Boolean = false

    /**
     * The height of the header above the item, in px.
     */
    open fun getHeaderHeight(position: Int): Int = 0

    open fun isSearchEnabled(): Boolean = false

    open fun searchVisible(): Boolean = isSearchEnabled()

    /**
     * Filters the list by the query; false when the screen has no search.
     */
    open fun onQueryTextSubmit(query: String): Boolean = false

    fun restoreSearchState(arguments: Bundle?, savedInstanceState: Bundle?) {
        val searchable = this as? Searchable ?: return
        (savedInstanceState?.getString(KEY_SEARCH_TEXT) ?: arguments?.getString(KEY_SEARCH_TEXT))?.let { searchable.searchText = it }
    }

    fun saveSearchState(outState: Bundle) {
        (this as? Searchable)?.let { outState.putString(KEY_SEARCH_TEXT, it.searchText) }
    }

    /**
     * A pull to refresh: the list is fetched again.
     */
    open fun onRefresh() {
        runDelayed(refreshDelay()) {
            if (view != null)
                reload()
        }
    }

    open fun onEventMainThread(event: Event) {}

    /**
     * The screen whose page this screen is, or null when it is no page.
     */
    fun pager(): ScreenFragment? = if (arguments?.containsKey(ARG_POSITION) == true) parentScreen() else null

    fun parentScreen(): ScreenFragment? = parentFragment as? ScreenFragment

    /**
     * The pager that shows this screen as a page, or null.
     */
    val parentPager: Pager? get() = parentFragment as? Pager ?: activity as? Pager

    /**
     * The editor that shows this screen, or null outside it.
     */
    val parentEditor: EditorActivity? get() = activity as? EditorActivity

    /**
     * Goes back to the screen before: the one this screen replaced, else the host closes.
     */
    fun navigateBack() {
        if (parentFragmentManager.backStackEntryCount > 0) parentFragmentManager.popBackStack() else activity?.finish()
    }

    /**
     * Called with true when the screen comes into the user's view and with false when it leaves it.
     */
    open fun onVisibilityChanged(isVisibleToUser: Boolean) {}

    override fun onVisibleToUserChanged(visibleToUser: Boolean) {
        this.visibleToUser = visibleToUser
        onVisibilityChanged(visibleToUser)
    }

    override fun onResume() {
        super.onResume()
        if (refreshesOnStart() && needsRefresh())
            refreshFromNetwork()
    }

    /**
     * Sets up the screen's views once the list has its adapter.
     */
    open fun setUpViews(savedInstanceState: Bundle?) {}

    override fun onCreateView(savedInstanceState: Bundle?) {
        recyclerView.layoutManager = GridLayoutManager(context, spanCount).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val itemPosition = toItemPosition(position)
                    return if (itemPosition !in items.indices || isFullSpan(items[itemPosition])) spanCount else 1
                }
            }
        }
        if (!animateItems())
            recyclerView.itemAnimator = null
        recyclerView.adapter = RecyclerAdapter(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val last = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
                if (!refreshing && footerCount > 0 && last >= headerCount + items.size - paginationThreshold()) {
                    refreshing = true
                    fetchItems(false)
                }
            }
        })
        setUpViews(savedInstanceState)
        refreshFromCache()
        if (doInitialRefreshFromNetwork && !refreshesOnStart() && needsInitialFetch())
            refreshFromNetwork()
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.progress_pagination

    /**
     * The holder of the loading row (-1); subclasses give the others.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = object : StaticViewHolder(v) {}
}
