package com.dorderio.app

import android.content.Intent
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.core.activity.ContainerActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class BrandKitTest : AppTest() {
    /**
     * Adds the item to the signed-in user's kit, as the app posts it.
     */
    private fun post(endpoint: String, item: JSONObject) = runBlocking {
        Dorderio.repository.api.request<JSONObject>(endpoint, item.toJsonRequestBody(), Credentials.token())
    }

    private fun color(hex: String) = JSONObject().put("value", hex)

    @Test
    fun colorPickerShowsTheKitsColoursAndPalettesAfterARefresh() {
        signIn(user("bk1", "pro_monthly"))
        post("brand-kit/palettes", JSONObject().put("type", "PALETTE").put("data", JSONObject().put("name", "Brand").put("colors", JSONArray().put(color("#FF0000")).put(color("#00FF00")))))
        // A palette without its data cannot be parsed and is left out
        post("brand-kit/palettes", JSONObject().put("type", "PALETTE"))
        post("brand-kit/colors", JSONObject().put("type", "COLOR").put("data", JSONObject().put("name", "Sky").put("value", "#0000FF")))
        val intent = Intent(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, PullOutColorPicker::class.java.name)
            .putExtra("argBrandKitContext", BrandKitContext.EDITOR_USER_ASSETS.ordinal)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        val picker = activity.supportFragmentManager.fragments.first() as PullOutColorPicker
        waitFor { picker.items.size == 3 }
        assertEquals(listOf("#FF0000", "#00FF00", "#0000FF"), picker.items)

        post("brand-kit/colors", JSONObject().put("type", "COLOR").put("data", JSONObject().put("name", "Night").put("value", "#000000")))
        picker.refreshFromNetwork()
        waitFor { picker.items.size == 4 }
        assertEquals("#000000", picker.items[3])
    }
}
