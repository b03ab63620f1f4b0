/*
 * Bundles a suggested appointment time with its query and owning account.
 */
package com.ixtazo.mobile

data class PendingAppointmentSuggestion(
    val owner: PreferenceAccount,
    val query: AppointmentTimeQuery,
    val suggestion: SuggestedAppointmentTime,
)
