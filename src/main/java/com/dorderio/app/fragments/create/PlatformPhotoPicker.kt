package com.dorderio.app.fragments.create

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.core.util.isAlive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The photos the user has on a platform, as the API lists them (uploads?source=): those uploaded to
 * this app before (PLATFORM_PHOTO_PICKER), or those of the Facebook or Instagram account the user
 * connected. A tap picks one, as the media pickers do.
 */
class PlatformPhotoPicker : MediaPicker() {
    override val screen: Screen
        get() = when (arguments?.getString("argPlatform")) {
            "facebook" -> Screen.FACEBOOK_PHOTO_PICKER
            "instagram" -> Screen.INSTAGRAM_PHOTO_PICKER
            else -> Screen.PLATFORM_PHOTO_PICKER
        }

    private var photos: List<Media> = emptyList()

    override fun getMediaList(): List<Media> = photos

    override fun fetchItems(refresh: Boolean) {
        showProgress()
        lifecycleScope.launch {
            val list = Dorderio.repository.request("uploads?source=${arguments?.getString("argPlatform")}").result as? JSONArray
            photos = List(list?.length() ?: 0) { i ->
                val jo: JSONObject = list!!.getJSONObject(i)
                Media(Media.typeOnlineUrl).apply {
                    url = jo.optString("url")
                    thumbUrl = url
                    mediaId = url
                    assetName = jo.optString("name")
                }
            }
            if (isAlive) {
                setItems()
                onRefreshFinished()
            }
        }
    }
}
