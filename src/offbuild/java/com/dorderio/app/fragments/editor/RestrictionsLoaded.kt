/*
 * Always posts the restrictions-loaded event with the order's restrictions JSON and its project
 * id.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event

class RestrictionsLoaded(private val order: PageOrder) {
    fun run() {
        Event("cmdRestrictionsLoaded", restrictions = order.restrictionsJson, id = order.project.id).post()
    }
}
