/*
 * Container activity for the web screen: a transparent toolbar, no title and full-screen content.
 * On first creation it shows the web fragment, with the intent extras as its arguments.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.setFullScreenLayout

open class WebContainerActivity : ContainerActivity() {

    override val toolbarMode: ContainerActivity.ToolbarMode
        get() = ContainerActivity.ToolbarMode.TRANSPARENT_TOOLBAR

    /**
     * -0x1000000 equals 0xFF000000, which is opaque black in ARGB.
     */
    override val toolbarColor: Int
        get() = -0x1000000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = null

        (contentContainer() ?: rootContainer())?.setFullScreenLayout(true)

        if (savedInstanceState == null)
            showScreenFragment(Screen.WEB.create().also { it.arguments = extras })
    }
}
