/*
 * Accepts visible pages with content; hasContent is called only when the page is not hidden.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Page

object PageCanBeUsed : (Page) -> Boolean {
    override fun invoke(p1: Page) = !p1.isHidden && p1.hasContent()
}
