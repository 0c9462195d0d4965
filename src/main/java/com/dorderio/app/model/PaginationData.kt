package com.dorderio.app.model

import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment

/**
 * Where the paging of a list stands: the offset (or page) of the next page to ask for, and whether
 * the server has more.
 */
class PaginationData(var offset: Int = 0, var page: Int = 0, var hasMore: Boolean = false)

private val paginations = mutableMapOf<String, PaginationData>()

/**
 * The paging of the list the screen shows, kept under its dataKey while the app runs.
 */
fun LockableRecyclerScreenFragment<*>.paginationData(): PaginationData = paginations.getOrPut(dataKey()) { PaginationData() }
