/*
 * Page predicate that rejects every page by always returning false.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Page

object DenyPage2 : (Page) -> Boolean {
    override fun invoke(p1: Page) = false
}
