/*
 * Holds one booked appointment with its service, people, place, times, payment and reminder
 * details, and works out the calendar day it falls on in its own timezone.
 */
package com.ixtazo.mobile

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Only the first ten fields must be given; the rest default to null, empty, zero or fixed text.
 */
data class Appointment(
    val id: Long,
    val service: String,
    val customer: String,
    val staff: String,
    val branch: String,
    val address: String,
    val timezone: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val status: String,
    val groupId: Long? = null,
    val resources: List<String> = emptyList(),
    val branchId: Long = 0,
    val serviceId: Long = 0,
    val staffId: Long = 0,
    val customerAge: Int = 0,
    val notes: String = "",
    val resourceIds: Set<Long> = emptySet(),
    val paymentStatus: String = "unpaid",
    val priceMinor: Long = 0,
    val currency: String = "",
    val customerId: Long? = null,
    val reminders: List<ReminderDraft> = emptyList(),
    val recipientId: Long = 0,
    val recipientType: String = "barbershop",
    val createdBy: Long = 0,
    val customerDateOfBirth: LocalDate? = null
) {
    /**
     * Reads startsAt in the zone named by timezone, so 23:30 UTC falls on the next day in a zone
     * two hours ahead; an unknown zone id throws.
     */
    fun localDate(): LocalDate = startsAt.atZone(ZoneId.of(timezone)).toLocalDate()
}
