package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementItem
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.allowsFunction
import com.dorderio.app.utilities.restrictions
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.logos.R
import com.dorderio.core.R as CoreR
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A pull-out page listing elements to add to the design: the ones its cache holds, then the ones
 * the API gives (fetchElements), under headerViewCount header rows (view type -2). A tap on an
 * element adds it: cmdElementSelected, and the pull-out closes.
 */
abstract class ElementPicker : ScreenFragment(), Recycler<ElementItem> {
    override val layoutId: Int get() = R.layout.fragment_element_picker

    open val headerViewCount: Int get() = 0

    override val headerCount: Int get() = headerViewCount

    /**
     * Whether the list is narrowed to a category (argCategory) when fetched.
     */
    open val hasCategories: Boolean get() = true

    open val spanCount: Int get() = 1

    open val doInitialRefreshFromNetwork: Boolean get() = true

    @get:StringRes
    open val emptyViewTextId: Int get() = CoreR.string.no_results

    /**
     * A fetch is running.
     */
    var isRefreshing = false
        private set

    open val showEmptyView: Boolean get() = items.isEmpty() && !isRefreshing

    /**
     * The search the pull-out's search field last sent (cmdNewSearchString).
     */
    var searchText = ""

    val category: String get() = if (hasCategories) arguments?.getString("argCategory").orEmpty() else ""

    final override var items: List<ElementItem> = emptyList()
        private set

    override val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)

    private val emptyView: TextView? get() = view?.findViewById(R.id.tvEmpty)

    override fun getFragment(): Fragment = this

    /**
     * Whether the restrictions (argRestrictions, else the user's) allow this function.
     */
    fun hasPermission(function: String): Boolean = arguments.restrictions().allowsFunction(function)

    /**
     * The elements this screen fetched last, while the app runs.
     */
    open fun getCache(): List<ElementItem> = Cache.elements[name].orEmpty()

    /**
     * The elements of the API's data; isDataWrapped when they came under the result's "data".
     */
    open fun parseElements(jaData: JSONArray, joResult: JSONObject?, isDataWrapped: Boolean): List<EditorElement> = emptyList()

    open fun setItems(collection: Collection<ElementItem>?) {
        items = collection?.toList().orEmpty()
        adapter?.notifyDataSetChanged()
        updateEmptyView()
    }

    open fun clearItems() = setItems(null)

    fun notifyItemChanged(position: Int) {
        adapter?.notifyItemChanged(position)
    }

    /**
     * Asked to refresh, by the list's start or the user.
     */
    open fun onRefresh() = refresh(true)

    /**
     * Loads the list: the subclass starts its fetch, the base shows the cached elements meanwhile.
     */
    open fun refresh(refresh: Boolean) {
        setItems(getCache())
    }

    /**
     * Fetches the elements at the API's path with the search, the category and the query's
     * conditions; without refresh, cached elements are kept.
     */
    fun fetchElements(refresh: Boolean, path: String, query: String) {
        if (!refresh && Cache.elements.containsKey(name)) return
        isRefreshing = true
        loadingVisibility = View.VISIBLE
        val key = name
        val fullQuery = (if (category.isNotEmpty()) "&where[category]=$category" else "") + query
        viewLifecycleOwner.lifecycleScope.launch {
            val response = Dorderio.repository.fetchElements(path, searchText, fullQuery)
            val result = response.result
            if (result != null) {
                val elements = parseElements(result.optJSONArray("data") ?: JSONArray(), result, true)
                Cache.elements[key] = elements
                clearItems()
                setItems(elements)
            }
            finishRefresh()
        }
    }

    /**
     * Ends a refresh: the progress goes, and the empty view shows why when nothing came.
     */
    fun finishRefresh() {
        isRefreshing = false
        loadingVisibility = View.GONE
        updateEmptyView()
        onRefreshDone()
    }

    open fun onRefreshDone() {
        if (items.isEmpty()) onEmptyData()
    }

    open fun onEmptyData() {
        emptyView?.setText(emptyViewTextId)
    }

    private fun updateEmptyView() {
        emptyView?.visibility = if (showEmptyView) View.VISIBLE else View.GONE
    }

    /**
     * An element's row shows its image.
     */
    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_element

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ElementItem> = object : ViewHolder(v) {
        override fun bind(position: Int, item: ElementItem) {
            val image = itemView.findViewById<ImageView>(R.id.ivImage)
            image.contentDescription = (item as? EditorElement)?.description
            loadImage((item as? EditableMedia)?.thumbUrl, image)
        }
    }

    override fun onItemClick(v: View, position: Int) = onItemClicked(items[position], v, position)

    /**
     * Adds the element to the design and closes the pull-out.
     */
    open fun onItemClicked(item: ElementItem, v: View, position: Int) {
        Event("cmdElementSelected", editorElement = item).send()
        close()
    }

    override fun onCreateView(savedInstanceState: Bundle?) = initViews(savedInstanceState)

    open fun initViews(savedInstanceState: Bundle?) {
        recyclerView.layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (position < headerViewCount) spanCount else 1
            }
        } else LinearLayoutManager(context)
        recyclerView.adapter = RecyclerAdapter(this)
        emptyView?.setText(emptyViewTextId)
        if (doInitialRefreshFromNetwork) onRefresh()
        else {
            setItems(getCache())
            finishRefresh()
        }
    }

    open fun onEventMainThread(event: Event) {
        if (event.command == "cmdNewSearchString" && event.number != 0 && event.text.orEmpty() != searchText && view != null) {
            searchText = event.text.orEmpty()
            onRefresh()
        }
    }

    /**
     * The holder of an element row.
     */
    abstract inner class ViewHolder(v: View) : RecyclerViewHolder<ElementItem>(this@ElementPicker, v)

    /**
     * The holder of a header row, bound with onPositionChanged(position).
     */
    abstract inner class HeaderViewHolder(v: View) : RecyclerViewHolder<ElementItem>(this@ElementPicker, v, false) {
        final override fun bind(position: Int, item: ElementItem) {}
    }
}
