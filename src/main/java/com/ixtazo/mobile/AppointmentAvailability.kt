/*
 * Carries the result of an availability lookup: slot strings, plus optional age guidance,
 * suggested alternative times and two optional dates.
 */
package com.ixtazo.mobile

import java.time.LocalDate

data class AppointmentAvailability(
    val slots: List<String>,
    val guidance: List<AgeGuidance> = emptyList(),
    val alternatives: List<SuggestedAppointmentTime> = emptyList(),
    val nextFrom: LocalDate? = null,
    val throughDate: LocalDate? = null
)
