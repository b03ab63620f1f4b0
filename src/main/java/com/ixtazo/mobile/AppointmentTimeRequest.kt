package com.ixtazo.mobile

// Token of one time-picker request; its results are only applied while it is
// still the active request of the same owner.
data class AppointmentTimeRequest(
    val owner: PreferenceAccount,
    val query: AppointmentTimeQuery,
    val revision: Long,
)
