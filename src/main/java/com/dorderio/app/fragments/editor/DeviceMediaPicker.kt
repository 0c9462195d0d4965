/*
 * Lists media from the device once the subclass's permission is held, narrows it by a search
 * string and can show a row that sends the user to the app's system settings to change access.
 * loadFirstPage asks for permission with request code 5002; the permission result, or a return
 * from the settings screen with the same code, calls fetchItems. fetchItems loads on a background
 * dispatcher, then calls setItems on the UI thread, and filterParts applies the search.
 * mediaAccessGranted is set after a full grant and cleared when the fragment is hidden or settings
 * are opened. The search text is shared through "cmdNewSearchString" events and kept per screen in
 * user prefs.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.MediaPicker
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.appContext
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.put
import com.dorderio.core.base.string
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.askPermissions
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.argAddType
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.hasPermission
import com.dorderio.core.util.launchWeak
import com.dorderio.core.util.onUiThread
import com.dorderio.core.util.setTextResource
import com.dorderio.logos.R
import search.TextMatcher

/**
 * Subclasses supply the permission to check, how to load media from an Activity, and the message
 * resources for the empty state and the limited-access title.
 */
abstract class DeviceMediaPicker : MediaPicker() {
    abstract fun getPermission(): String
    abstract fun Activity.loadMedia(): List<Media>?

    abstract val emptyMessageRes: Int
    abstract val limitedAccessTitleRes: Int
    private var mediaAccessGranted = false

    private var mediaList: List<Media>? = null
    var searchText = ""

    override fun loadFirstPage() {
        // Because && binds tighter than ||, the last test means "hidden and already permitted". In
        // any of these cases the refresh ends without asking for permission or loading media.
        if (mediaAccessGranted || argAddType() == "ADD_AI" || !isVisibleToUser && hasPermission(getPermission())) {
            onRefreshFinished()
        } else {
            // On API 34 and above, permission is always requested and loading waits for
            // onRequestPermissionsResult. Below that, loading starts at once only if
            // checkPermissions returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                askPermissions(5002, getPermission())
            else if (checkPermissions(5002, getPermission()))
                fetchItems()
        }
    }

    /**
     * Until media has loaded, the base class's parts are used. A null fileUrl is matched as an
     * empty string.
     */
    override fun filterParts() = mediaList?.let { list ->
        if (searchText.isNotEmpty())
            list.filter { TextMatcher.matches(it.fileUrl.orEmpty(), searchText) }
        else
            list
    } ?: super.filterParts()

    /**
     * An active search takes priority and shows "no results". With the permission held, 0 is
     * returned. Otherwise the subclass's message is used.
     */
    final override val emptyMessage: Int get() = if (searchText.isNotEmpty()) R.string.no_results else if (hasPermission(getPermission())) 0 else emptyMessageRes

    override fun fetchItems(refresh: Boolean) {
        launchWeak(scope = lifecycleScope, dispatcher = backgroundDispatcher) {
            // The load runs through the weak reference, so a fragment that is already gone is
            // skipped. A null list leaves the items and the refresh state unchanged.
            ref.get()?.mediaList = ref.get()?.activity?.loadMedia()
            if (ref.get()?.mediaList != null)
                onUiThread {
                    setItems()
                    onRefreshFinished()
                }
        }
    }

    override fun createViewHolder(v: View, viewType: Int) =
        if (viewType == VIEW_TYPE_RESELECTION) ReselectionViewHolder(v) else super.createViewHolder(v, viewType)

    override fun getItemLayout(viewType: Int) =
        if (viewType == VIEW_TYPE_RESELECTION) R.layout.item_media_reselection else super.getItemLayout(viewType)

    override fun isLoadMoreEnabled() = false

    /**
     * With selectionLimit 1 the prompt row is position 0. With 0, the position would be -1, so no
     * row matches.
     */
    override fun getItemViewType(position: Int) =
        if ((mediaAccessGranted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) &&
            position == selectionLimit - 1
        )
            VIEW_TYPE_RESELECTION
        else
            super.getItemViewType(position)

    // Extra row reserved for the reselection prompt
    override val selectionLimit: Int
        get() = if (mediaAccessGranted || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !hasPermission(getPermission())))
            /**
             * For example, on API 34 without the permission, or after a full grant during this
             * visibility, one row is reserved. Otherwise no row is reserved.
             */
            1
        else
            0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved search from a recreated instance wins over the last search stored for this
        // screen. screen must be a non-null Screen.
        searchText = savedInstanceState?.getString("text")
            ?: userPrefs.string("prefsKeyLastSearchFor_${(screen!! as Screen).name}")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("text", searchText)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A full grant sets the flag and loads. A denial with results still loads whatever access
        // exists. An empty result array does nothing.
        if (requestCode == 5002) {
            if (!anyDenied(grantResults)) {
                mediaAccessGranted = true
                fetchItems()
            } else if (grantResults.isNotEmpty())
                fetchItems()
        }
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)

        // On becoming visible, the fragment announces its search text to the other listeners. On
        // being hidden, it drops the flag, so the next loadFirstPage asks for permission again.
        if (isVisibleToUser) {
            Event("cmdNewSearchString", searchText, data = screen).send()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE || hasPermission(getPermission()))
                refreshIfNeeded()
        } else {
            mediaAccessGranted = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A request with code 5002 comes back from the settings screen opened by the reselection
        // row. It reloads whatever the result code is.
        if (requestCode == 5002) {
            showProgress()
            fetchItems()
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        // Events with number 0, or any event while hidden, are ignored. Repeating the same text
        // while items are shown is a no-op.
        if (event.type == "cmdNewSearchString" && event.number != 0 && isVisibleToUser) {
            if (!isEmpty && searchText == event.text)
                return

            searchText = event.text!!

            userPrefs.put("prefsKeyLastSearchFor_${(screen!! as Screen).name}", searchText)

            // Media that is already loaded is only filtered again, without reloading it.
            if (mediaList != null)
                setItems()
            else
                refreshIfNeeded()
        }
    }

    inner class ReselectionViewHolder(v: View) : ViewHolder(v) {
        val titleView: TextView = v.findViewById(R.id.tvTitle)

        init {
            // The top margin is removed only when more than one row is reserved.
            if (selectionLimit > 1) {
                val lp = v.layoutParams as ViewGroup.MarginLayoutParams
                lp.topMargin = 0
                v.layoutParams = lp
            }

            val addMore: View = v.findViewById(R.id.bAddMore)
            // The flag is cleared before settings open, so bind shows the generic restricted text
            // after returning.
            addMore.setOnClickListener {
                (recycler as? DeviceMediaPicker)?.apply {
                    mediaAccessGranted = false

                    startActivityForResult(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", appContext.packageName, null)
                        ),
                        5002
                    )
                }
            }
        }

        /**
         * After a full grant, the subclass's limited-access title is formatted with the full app
         * name. Otherwise, a generic note that access may be restricted is shown.
         */
        override fun bind(position: Int) {
            if (mediaAccessGranted) {
                titleView.text = getFormattedString(limitedAccessTitleRes, getStringResource(R.string.app_name_full))
            } else {
                titleView.setTextResource(R.string.content_you_have_allowed_access_to_may_be_restricted)
            }
        }
    }

    companion object {
        const val VIEW_TYPE_RESELECTION = 10
    }
}
