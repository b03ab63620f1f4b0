/*
 * Agenda scope for a branch and locale over seven days centred on date, e.g. the 10th gives the
 * 7th to the 13th.
 */
package com.ixtazo.mobile

import java.time.LocalDate

data class AgendaWindow(val branchId: Long, val date: LocalDate, val locale: String) { val from: LocalDate get() = date.minusDays(3); val to: LocalDate get() = date.plusDays(3) }
