/*
 * Polls the model's calendar for the selected date and branch until the coroutine is cancelled,
 * and skips fetching while the editor is open.
 */
package com.ixtazo.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.pollAgendaCalendar(
    editorOpen: State<Boolean>,
    branch: MutableState<Long?>,
    model: PortalViewModel,
    selected: MutableState<LocalDate>,
) {
    while (isActive) {
        val openedCalendar =
            if (editorOpen.value) {
                // While the editor is open nothing is fetched, and the short 500 ms delay applies.
                false
            } else {
                // A null branch or a non-true result counts as not loaded, so the next try comes
                // after 500 ms.
                branch.value?.let { model.calendar(selected.value, it) } == true
            }
        // Poll slowly once the calendar has loaded, otherwise retry soon.
        delay(if (openedCalendar) 15_000L else 500L)
    }
}
