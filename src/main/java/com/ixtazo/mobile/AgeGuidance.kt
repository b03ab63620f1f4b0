/*
 * Immutable value tying an age restriction and its periods to a date, service and staff member.
 */
package com.ixtazo.mobile

import java.time.LocalDate

data class AgeGuidance(val date: LocalDate, val age: Int, val serviceId: Long, val staffId: Long, val restriction: String, val periods: List<AgeHours>, val participantIndex: Int? = null, val appointmentId: Long? = null)
