package com.dorderio.app.model

/**
 * A page of a project, as the page lists and pickers show it.
 */
typealias ProjectPage = Page
