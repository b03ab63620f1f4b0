/*
 * Parses and validates birth dates, counts completed years of age, looks up a customer's birth
 * date, and resolves today's date in the profile's time zone.
 */
package com.ixtazo.mobile

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Only exact yyyy-MM-dd text is parsed; null input or an impossible date such as 2023-02-30 yields
 * null.
 */
internal fun parseDateOfBirth(value: String?): LocalDate? = try {
    value?.takeIf { it.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) }?.let(LocalDate::parse)
} catch (_: Exception) {
    null
}

internal fun completedYears(dateOfBirth: LocalDate, targetDate: LocalDate): Int? {
    if (targetDate < dateOfBirth) return null
    // A 29 February birthday counts as reached on 1 March in non-leap years.
    val threshold = if (dateOfBirth.monthValue == 2 && dateOfBirth.dayOfMonth == 29 && !targetDate.isLeapYear) {
        LocalDate.of(targetDate.year, 3, 1)
    } else {
        dateOfBirth.withYear(targetDate.year)
    }
    // Born 2000-02-29 and measured on 2023-02-28, the threshold is 1 March, so the age is 23 - 1 =
    // 22.
    return targetDate.year - dateOfBirth.year - if (targetDate >= threshold) 0 else 1
}

internal fun validDateOfBirth(value: String, targetDate: LocalDate, today: LocalDate): Boolean {
    val dateOfBirth = parseDateOfBirth(value) ?: return false
    // When a date precedes the birth date, completedYears returns null, which is not in 0..130, so
    // the check fails.
    return dateOfBirth <= today &&
        completedYears(dateOfBirth, today) in 0..130 &&
        completedYears(dateOfBirth, targetDate) in 0..130
}

internal fun Portal.customerDateOfBirth(customerId: Long?): LocalDate? = customerId?.let { id ->
    if (id == userId) dateOfBirth else customers.firstOrNull { it.id == id }?.dateOfBirth
}

internal fun Appointment.editableDateOfBirth(portal: Portal): LocalDate? = customerDateOfBirth
    ?: portal.customerDateOfBirth(customerId)

internal fun appointmentEditNeedsBirthDate(scheduleChanged: Boolean, entered: String, original: String): Boolean =
    scheduleChanged || entered.isNotBlank() && entered != original

internal fun Portal.profileDate(now: Instant): LocalDate {
    val profileTimezone = profileTimezone
        ?: (branches.firstOrNull { userBranchId != null && it.id == userBranchId }?.timezone ?: "UTC")
    return now.atZone(ZoneId.of(profileTimezone)).toLocalDate()
}
