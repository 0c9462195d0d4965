/*
 * Accepts any page: the predicate returns true without inspecting the page.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Page

object AllowPage27 : (Page) -> Boolean {
    override fun invoke(p1: Page) = true
}
