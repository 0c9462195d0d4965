/*
 * Shows the MLS listings of the user's company as a list of rows. refreshFromNetwork fetches them
 * into the private listings field, and loadItems hands that field back to the base list. Each row
 * binds a listing's title and description. A tap opens a ContainerActivity with the tapped listing
 * as JSON.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.MlsResult
import com.dorderio.app.utilities.userCompany
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.toJson
import com.dorderio.logos.R
import kotlinx.coroutines.launch

/**
 * The text picker's MLS page: the listings of the company's listing ids; a tap opens the texts of
 * the listing (MLS_TEXT_PICKER) with this page's arguments.
 */
class MlsListings : RecyclerScreenFragment<MlsResult>() {
    override val screen = Screen.MLS

    private var listings: List<MlsResult> = emptyList()

    override fun loadItems(): List<MlsResult> = listings

    /**
     * The fetch runs in the view's lifecycle scope, so it ends with the view. listings is replaced
     * before refresh is called, so loadItems then gives the new list.
     */
    override fun refreshFromNetwork() {
        viewLifecycleOwner.lifecycleScope.launch {
            loadingVisibility = View.VISIBLE
            // With no company, or a company with no mlsIds, an empty list of ids is passed.
            listings = Dorderio.repository.fetchMlsListings(userCompany()?.mlsIds.orEmpty())
            loadingVisibility = View.GONE
            refresh()
        }
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_text_with_label

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<MlsResult> = object : ViewHolder(v) {
        override fun bind(position: Int, item: MlsResult) {
            itemView.findViewById<TextView>(R.id.tvText).text = item.title
            itemView.findViewById<TextView>(R.id.tvLabel).text = item.description
        }
    }

    /**
     * This page's arguments are put first, so the screen and item extras put after them replace
     * any same-named keys in those arguments.
     */
    override fun onItemClick(v: View, position: Int) {
        startActivity(
            Intent(requireContext(), ContainerActivity::class.java).putExtras(args)
                .putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, Screen.MLS_TEXT_PICKER.create().javaClass.name)
                .putExtra("item", items[position].toJson())
        )
    }
}
