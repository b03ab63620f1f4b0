/*
 * Proposed appointment date and time, optionally tied to one staff member.
 */
package com.ixtazo.mobile

import java.time.LocalDate

data class SuggestedAppointmentTime(val date: LocalDate, val time: String, val staffId: Long? = null)
