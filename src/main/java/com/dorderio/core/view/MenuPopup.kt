package com.dorderio.core.view

import android.content.Context
import android.view.View
import androidx.annotation.MenuRes
import androidx.appcompat.widget.PopupMenu

/**
 * A popup menu by the anchor, whose items can take other titles than the menu resource gives them.
 */
open class MenuPopup(context: Context, anchor: View, gravity: Int) : PopupMenu(context, anchor, gravity) {
    private var titles: Array<out Pair<Int, Int>> = emptyArray()

    /**
     * The titles (string resources) that the items of these ids get once the menu is inflated.
     */
    fun withTitles(vararg titles: Pair<Int, Int>): MenuPopup = apply { this.titles = titles }

    override fun inflate(@MenuRes menuRes: Int) {
        super.inflate(menuRes)
        titles.forEach { (id, title) -> menu.findItem(id)?.setTitle(title) }
    }
}
