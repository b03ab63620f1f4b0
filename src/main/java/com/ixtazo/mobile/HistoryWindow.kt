/*
 * Holds the page position, page size and search text for a history list.
 */
package com.ixtazo.mobile

data class HistoryWindow(
    val page: Int,
    val lastPage: Int,
    val perPage: Int,
    val search: String,
)
