package com.ixtazo.mobile

import java.time.LocalDate

/**
 * Immutable inputs of one appointment-time lookup: a single booking, a moved
 * group, or a new group booking.
 */
sealed interface AppointmentTimeQuery {
    /**
     * Every variant carries a date, and commit requires alternatives and nextFrom to fall strictly
     * after it.
     */
    data class Single(
        val branchId: Long,
        val date: LocalDate,
        val participant: TimeParticipant,
        val appointmentId: Long? = null,
    ) : AppointmentTimeQuery

    data class GroupMove(
        val groupId: Long,
        val date: LocalDate,
    ) : AppointmentTimeQuery

    data class GroupBooking(
        val branchId: Long,
        val date: LocalDate,
        val participants: List<TimeParticipant>,
    ) : AppointmentTimeQuery
}
