/*
 * Merges history lists and plans which pages each of the three kinds reloads on refresh.
 */
package com.ixtazo.mobile

object NativeHistory {
    val kinds = listOf("payments", "memberships", "invoices")

    // Keeps the first row for each identity, newer rows taking precedence
    fun <T, K> mergeRows(newer: List<T>, older: List<T>, identity: (T) -> K): List<T> {
        val seen = HashSet<K>()
        // Rows repeated within newer are dropped too, and the result keeps newer rows first.
        return (newer + older).filter { seen.add(identity(it)) }
    }

    fun refreshPages(windows: Map<String, HistoryWindow>): List<Map<String, Int>> {
        // For payments at page 3, memberships at 1 and invoices at 2, page 1 has all kinds, page 2
        // has payments and invoices, and page 3 has payments only.
        val loaded = windows.values.maxOfOrNull { it.page.coerceAtLeast(1) } ?: 1
        return (1..loaded).map { page ->
            kinds.filter { kind -> page == 1 || page <= (windows[kind]?.page ?: 1) }
                .associateWith { page }
        }
    }
}
