/*
 * Lists the fields of one MLS result as pickable text elements, each with a label taken from the
 * cached feed entries. onCreate reads the result and a replace flag from the fragment arguments.
 * getCache then builds one BODY text element per matching data key, with numbers and prices
 * formatted. A click closes the overlay and either sends the text as a cmdTextChanged event or
 * passes the element to the parent picker. Network refresh, categories and parsing of server data
 * are all turned off.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementItem
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.MlsResult
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.currencyFormat
import com.dorderio.app.utilities.formatUsd
import com.dorderio.core.base.bottomInset
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.getObject
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.toolbarActivity
import com.dorderio.logos.R
import kotlin.LazyThreadSafetyMode
import org.json.JSONArray
import org.json.JSONObject

class MlsTextPicker : ElementPicker() {
    override val screen: Screen = Screen.MLS_TEXT_PICKER

    /**
     * This is set in onCreate from the "item" argument. When it is null, getCache falls back to
     * the parent's cache and no header row is counted.
     */
    var mlsResult: MlsResult? = null
    var replaceText = false

    override val layoutId: Int
        get() = R.layout.fragment_static_list

    override val headerViewCount: Int
        get() = if (mlsResult != null) 1 else 0

    override fun onEmptyData() {}

    /**
     * Keys with no entry of the same key in the "feed" list are dropped. Rows follow the iteration
     * order of jo.keys(). The entry's label is stored in mediaId and shown as the row label.
     */
    override fun getCache(): List<ElementItem> = mlsResult?.data?.let { jo ->
        val currencyCode = jo.keys().asSequence().find { it.contains("currency") }?.let { ck ->
            jo.getString(ck)
        }

        jo.keys().asSequence().mapNotNull { k ->
            val e = Cache.feeds?.get("feed")?.find { it.key == k } ?: return@mapNotNull null

            EditorElement("BODY", ElementType.text).apply {
                mediaId = e.label

                val d = if (k.contains("price"))
                    // optDouble gives NaN when the value isn't numeric. That branch then shows the
                    // raw string followed by the currency code, if any.
                    jo.optDouble(k)
                else
                    null

                text = if (d == null) {
                    // A non-price value is shown as an integer only when optInt gives back the
                    // same double. For example, 3 is shown as "3", but 2.5 becomes 2, which
                    // doesn't match, so the raw string is shown. Int.MIN_VALUE marks "not an
                    // integer", so that exact value is also shown as its string.
                    val i = jo.optInt(k, Int.MIN_VALUE).takeIf { it.toDouble() == jo.optDouble(k) } ?: Int.MIN_VALUE

                    if (i > Int.MIN_VALUE)
                        i.toString()
                    else
                        jo.getString(k)
                } else if (d.isNaN())
                    "${jo.getString(k)}${currencyCode?.let { " $it" }.orEmpty()}"
                // US dollar amounts have their own format, other currencies use the currency's format
                else if (currencyCode != null && (currencyCode.equals("usd", true) || currencyCode.equals("us$", true) || currencyCode == "$"))
                    d.formatUsd()
                else if (currencyCode != null)
                    currencyCode.currencyFormat().format(d)
                else
                    Iab.formatPrice(d)
            }
        }.toList()
    } ?: super.getCache()

    // -2 is the view type of the header showing the MLS result
    override fun getItemLayoutId(viewType: Int) =
        if (viewType == -2) R.layout.item_mls_result_selected
        else R.layout.item_text_with_label

    /**
     * The non-null assertion relies on the header row existing only when headerViewCount is 1,
     * which means mlsResult is set.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ElementItem> =
        if (viewType == -2) MlsResultViewHolder(this, v, mlsResult!!) else TextViewHolder(v)

    /**
     * Every data row reports type 0, so it is bound by TextViewHolder.
     */
    override fun getItemViewType(position: Int): Int = 0

    /**
     * getCache rebuilds the whole list on each call, so this check recomputes every row.
     */
    override val showEmptyView: Boolean
        get() = super.showEmptyView && getCache().isEmpty()

    override val hasCategories: Boolean
        get() = false

    override fun parseElements(
        jaData: JSONArray,
        joResult: JSONObject?,
        isDataWrapped: Boolean
    ): List<EditorElement> = emptyList()

    override val doInitialRefreshFromNetwork: Boolean
        get() = false

    /**
     * The overlay is dismissed before either path is taken.
     */
    override fun onItemClicked(item: ElementItem, v: View, position: Int) {
        toolbarActivity?.dismissOverlay(true)

        if (replaceText)
            Event("cmdTextChanged", (item as EditorElement).text, flag = true).send()
        else
            super.onItemClicked(item, v, position)
    }

    override fun onRefreshDone() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mlsResult = arguments?.getObject<MlsResult>("item")

        // A missing argument leaves replaceText false, so clicks go to the parent's handling.
        replaceText = arguments?.getBoolean("argEditorReplaceText") == true
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        // This keeps the list's last rows clear of the bottom system inset.
        view?.setPaddingBottom(bottomInset())
    }

    inner class TextViewHolder(v: View) : ViewHolder(v) {
        private val tvText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvText) }
        private val tvLabel by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvLabel) }

        /**
         * tvText shows the formatted value, and tvLabel shows the feed label held in mediaId.
         */
        override fun bind(position: Int, item: ElementItem) {
            val element = item as EditorElement
            tvText.text = element.text
            tvLabel.text = element.mediaId
        }
    }
}
