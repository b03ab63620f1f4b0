/*
 * Helpers for appointment time queries: they read or replace the date on every query variant,
 * check HH:mm text, and decide whether a suggested or selected time is confirmed for this owner
 * and query.
 */
package com.ixtazo.mobile

import java.time.LocalDate

internal fun AppointmentTimeQuery.onDate(date: LocalDate): AppointmentTimeQuery =
    when (this) {
        is AppointmentTimeQuery.Single -> copy(date = date)
        is AppointmentTimeQuery.GroupBooking -> copy(date = date)
        is AppointmentTimeQuery.GroupMove -> copy(date = date)
    }

internal fun AppointmentTimeQuery.date(): LocalDate = when (this) {
    is AppointmentTimeQuery.Single -> date
    is AppointmentTimeQuery.GroupBooking -> date
    is AppointmentTimeQuery.GroupMove -> date
}

/**
 * Accepts only 24-hour times with two digits each, so 23:59 passes while 24:00 and 9:05 fail.
 */
internal fun validAppointmentTime(value: String): Boolean =
    Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(value)

internal fun confirmedSuggestedTime(
    pending: PendingAppointmentSuggestion,
    confirmed: ConfirmedAppointmentTimes?,
    owner: PreferenceAccount,
    query: AppointmentTimeQuery?,
): String? {
    val time = pending.suggestion.time
    // The equality with the pending query makes the query non-null for the date check.
    return time.takeIf {
        // The time is kept only if owner, query and date all still match and the confirmed set
        // permits it; otherwise the result is null.
        pending.owner == owner &&
            pending.query == query &&
            pending.suggestion.date == query.date() &&
            confirmed?.permits(owner, query, it) == true
    }
}

internal fun appointmentScheduleCanSave(
    changed: Boolean,
    confirmed: ConfirmedAppointmentTimes?,
    owner: PreferenceAccount,
    query: AppointmentTimeQuery?,
    selectedTime: String?,
): Boolean =
    !changed || confirmed?.permits(owner, query, selectedTime) == true

/**
 * True only for HTTP 422 when a refresh was requested.
 */
internal fun shouldRefreshRejectedAvailability(status: Int, refresh: Boolean): Boolean =
    status == 422 && refresh
