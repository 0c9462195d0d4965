/*
 * Posts the restricted-template event with its id, but only when the order has a restricted
 * template.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event

class RestrictedTemplateLoaded(private val order: PageOrder) {
    fun run() {
        if (order.restrictedTemplate != null)
            Event("cmdRestrictedTemplateLoaded", order.restrictedTemplateId).post()
    }
}
