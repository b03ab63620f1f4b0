/*
 * Records the slots returned for one owner and query, and checks that a chosen time came from that
 * same result.
 */
package com.ixtazo.mobile

data class ConfirmedAppointmentTimes(
    val request: AppointmentTimeRequest,
    val slots: List<String>,
    val availability: AppointmentAvailability = AppointmentAvailability(slots)
) {
    fun matches(owner: PreferenceAccount, query: AppointmentTimeQuery?): Boolean =
        request.owner == owner && request.query == query

    fun permits(owner: PreferenceAccount, query: AppointmentTimeQuery?, time: String?): Boolean =
        matches(owner, query) && time != null && time in slots
}
