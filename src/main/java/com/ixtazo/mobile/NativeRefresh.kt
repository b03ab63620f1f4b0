package com.ixtazo.mobile

import java.util.concurrent.CancellationException

suspend fun <T> confirmedWithRefresh(
    action: suspend () -> T,
    refresh: suspend () -> Unit,
): T {
    // If the action throws, refresh is skipped and the error propagates.
    val result = action()
    try {
        refresh()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // A failed refresh is ignored; the action's result is still returned.
    }
    return result
}
