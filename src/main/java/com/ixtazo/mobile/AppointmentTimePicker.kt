/*
 * Renders the appointment time picker: it reads availability for the current query from the view
 * model, lists the returned slots as selectable chips and offers the alternative dates and times
 * returned with it. Choosing an alternative stores a pending suggestion and moves the parent to
 * that date. When the new query comes back, the first effect re-requests times for it. When that
 * availability arrives, the third effect selects the server's suggested time or flags it as gone.
 * The selection lives with the caller and is cleared through onChange whenever the query, owner or
 * selection revision changes.
 */
package com.ixtazo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * selectedTime is only read to mark the matching chip; every change, including clearing to null,
 * goes out through onChange, and onDateChange lets an alternative move the caller to another date.
 */
@Composable
fun AppointmentTimePicker(
    model: PortalViewModel,
    query: AppointmentTimeQuery?,
    selectedTime: String?,
    onDateChange: (LocalDate) -> Unit,
    onChange: (String?) -> Unit,
) {
    // Read from the model on every recomposition; a null result shows only the search prompt
    // below, and slots then falls back to an empty list.
    val availability = model.availabilityFor(query)
    val slots = availability?.slots.orEmpty()
    // Holds the alternative the user picked until availability for its date arrives; it survives
    // recomposition but not leaving the composition.
    var pendingSuggestion by remember { mutableStateOf<PendingAppointmentSuggestion?>(null) }
    // Set when the server did not confirm a pending suggestion's time; a query change or a new
    // search clears it.
    var suggestionUnavailable by remember { mutableStateOf(false) }
    // A pending suggestion only applies to the query and owner it was made for.
    val timeOwner = model.timeOwner()
    // Also runs on first composition, so any initially given selection is cleared at once.
    LaunchedEffect(query, timeOwner) {
        // A changed query or owner clears the shown slots and the selection.
        model.clearSlots()
        onChange(null)
        // Re-request a pending suggestion that still matches; otherwise drop it.
        suggestionUnavailable = false
        val pending = pendingSuggestion
        // Matches only when an alternative's click built pending.query from this query's
        // predecessor and the parent passed that same query back under the same owner; otherwise
        // the user moved elsewhere and the suggestion is dropped.
        if (pending != null && pending.query == query && pending.owner == timeOwner) {
            // Runs after clearSlots, so the result it brings is new and restarts the availability
            // effect below.
            model.findTimes(pending.query)
        } else {
            pendingSuggestion = null
        }
    }
    LaunchedEffect(model.timeSelectionRevision) {
        // Every new selection revision clears the selected time.
        onChange(null)
    }
    // Keyed on the availability object, so it reruns whenever the model yields a different result;
    // a null result is skipped by the check below.
    LaunchedEffect(availability) {
        val pending = pendingSuggestion
        // Once availability arrives, apply a pending suggestion that still
        // matches, or report that the suggested time is no longer offered.
        if (pending != null && pending.query == query && pending.owner == timeOwner && availability != null) {
            // The model picks the time from the pending suggestion and the fresh result; null
            // means the suggested time is no longer offered.
            val serverSuggestedTime = model.suggestedTime(pending, query)
            if (serverSuggestedTime != null) {
                onChange(serverSuggestedTime)
            } else {
                suggestionUnavailable = true
            }
            // Cleared in both branches, so a suggestion is applied at most once.
            pendingSuggestion = null
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A fresh search drops any pending suggestion and its warning and clears the selection
        // before asking for times; it is disabled while busy or without a query.
        OutlinedButton(
            onClick = {
                pendingSuggestion = null
                suggestionUnavailable = false
                onChange(null)
                query?.let(model::findTimes)
            },
            enabled = !model.busy && query != null,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.find_times)) }
        // Age guidance from the availability result, without unrestricted entries.
        availability?.guidance
            ?.filterNot { it.restriction == "none" }
            ?.distinct()
            ?.forEach { guidance ->
                Text(
                    listOf(
                        guidance.participantIndex?.let { stringResource(R.string.participant_number, it + 1) }
                            .orEmpty(),
                        model.portal.services.find { it.id == guidance.serviceId }?.name.orEmpty(),
                        model.portal.staff.find { it.id == guidance.staffId }?.name.orEmpty(),
                    ).filter(String::isNotBlank).joinToString(" · "),
                    style = MaterialTheme.typography.labelLarge,
                )
                // The header above keeps only non-blank parts, so an entry with participantIndex 0
                // and no matching service or staff shows just the participant-number text for
                // participant 1.
                Text(
                    stringResource(
                        R.string.age_hours_date,
                        guidance.date.toString(),
                        guidance.age,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // "hours" lists each allowed period as start–end joined by " · ", so two periods
                // give two ranges; any other restriction except "service_age" falls to the
                // date-unavailable text.
                Text(
                    when (guidance.restriction) {
                        "hours" -> stringResource(
                            R.string.age_allowed_hours,
                            guidance.periods.joinToString(" · ") { "${it.start}–${it.end}" },
                        )
                        "service_age" -> stringResource(R.string.age_service_unavailable)
                        else -> stringResource(R.string.age_date_unavailable)
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        // Slots, alternatives and the continue section all need a result, so without one only the
        // prompt is shown.
        if (availability == null) {
            Text(
                stringResource(R.string.permitted_times_required),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            if (slots.isEmpty()) {
                Text(
                    stringResource(R.string.no_permitted_times),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Slots are shown three per row.
            slots.chunked(3).forEach { timeRow ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Seven slots chunked above give rows of 3, 3 and 1 chips; a chip counts as
                    // selected only when its string equals selectedTime exactly.
                    timeRow.forEach { slot ->
                        FilterChip(
                            selected = selectedTime == slot,
                            onClick = { onChange(slot) },
                            label = { Text(slot) },
                            enabled = !model.busy,
                        )
                    }
                }
            }
            if (slots.isNotEmpty()) {
                Text(
                    stringResource(R.string.time_revalidated),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (availability.alternatives.isNotEmpty()) {
                Text(
                    stringResource(R.string.next_available_times),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            availability.alternatives.forEach { alternative ->
                OutlinedButton(
                    onClick = {
                        query?.let {
                            // The pending query is the current query moved to the alternative's
                            // date and tied to the current owner, so both effects act on it only
                            // if both still match later.
                            pendingSuggestion = PendingAppointmentSuggestion(
                                timeOwner,
                                it.onDate(alternative.date),
                                alternative,
                            )
                            onChange(null)
                            // Sent last, after the suggestion is stored, so the query-change
                            // effect finds it and re-requests times for that date.
                            onDateChange(alternative.date)
                        }
                    },
                    enabled = !model.busy && query != null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        stringResource(
                            R.string.suggested_time,
                            alternative.date.toString(),
                            alternative.time,
                        ),
                    )
                }
            }
            // The continue section appears only when the result carries nextFrom, which is passed
            // to findTimes to resume there; the searched-through date also needs throughDate.
            availability.nextFrom?.let { nextFrom ->
                availability.throughDate?.let { through ->
                    Text(
                        stringResource(R.string.searched_through, through.toString()),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Continuing drops any pending suggestion but, unlike the find button, leaves the
                // selection and warning as they are.
                OutlinedButton(
                    onClick = {
                        pendingSuggestion = null
                        query?.let { model.findTimes(it, nextFrom) }
                    },
                    enabled = !model.busy && query != null,
                ) {
                    Text(stringResource(R.string.continue_time_search))
                }
            }
        }
        // Shown while a suggestion waits on its re-requested search.
        if (pendingSuggestion != null && model.busy) {
            Text(
                stringResource(R.string.checking_suggested_time),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Stays until a query change or a new search resets it.
        if (suggestionUnavailable) {
            Text(
                stringResource(R.string.suggested_time_changed),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
