/*
 * Builds a booking request from form values, sends it through api().book, and folds the created
 * appointments into portal state. Any role other than "customer" adds customer name and email,
 * and, when no customerId is chosen, a phone number and notification consent. A non-empty guest
 * list adds a participants array, whose first entry is the primary booker and each later entry one
 * guest, plus a group name. After a successful booking it sets createdAppointment, appends the
 * results to portal.appointments, shows confirmation and feedback, clears slots, and reloads the
 * portal.
 */
package com.ixtazo.mobile

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PortalViewModel.bookAppointment(
    branch: Long,
    service: Long,
    staff: Long,
    date: LocalDate,
    time: String,
    dateOfBirth: String,
    channels: Set<String>,
    reminders: List<Int>,
    resourceIds: Set<Long>,
    customerId: Long?,
    customerPhone: String,
    guestConsent: Boolean,
    reminderRules: List<ReminderDraft>,
    customerName: String,
    customerEmail: String,
    membershipId: Long?,
    guests: List<GroupParticipantDraft>,
    groupName: String,
) {
    val payload = JSONObject()
        .put("branch_id", branch)
        .put("service_id", service)
        .put("staff_id", staff)
        .put("date", date.toString())
        .put("time", time)
        .put("customer_date_of_birth", dateOfBirth)
        .put("notification_channels", JSONArray(channels.toList()))
        .put("reminder_minutes", JSONArray(reminders))
        .put("resource_ids", JSONArray(resourceIds.toList()))
    // Phone and consent go only with a new customer booked by staff, e.g. staff with customerId =
    // 5 sends neither, while a customer role never sends them.
    if (portal.role != "customer" && customerId == null) {
        payload.put("customer_phone", customerPhone)
            .put("guest_notifications_enabled", guestConsent)
    }
    payload.put("reminder_rules", JSONArray(reminderRules.map { rule ->
        JSONObject()
            .put("value", rule.value)
            .put("unit", rule.unit)
            .put("channels", JSONArray(rule.channels.toList()))
    }))
    if (portal.role != "customer") {
        payload.put("customer_name", customerName).put("customer_email", customerEmail)
        customerId?.let { payload.put("customer_id", it) }
    }
    membershipId?.let { payload.put("membership_id", it) }
    if (guests.isNotEmpty()) {
        val primary = JSONObject()
            .put("customer_date_of_birth", dateOfBirth)
            .put("service_id", service)
            .put("staff_id", staff)
        // A customer books as themselves, so the primary participant's id comes from
        // portal.userId, not the customerId argument.
        if (portal.role == "customer") {
            primary.put("customer_id", portal.userId)
        } else {
            customerId?.let { primary.put("customer_id", it) }
            primary.put("customer_name", customerName).put("customer_email", customerEmail)
        }
        if (portal.role != "customer" && customerId == null) {
            primary.put("customer_phone", customerPhone)
                .put("guest_notifications_enabled", guestConsent)
        }
        membershipId?.let { primary.put("membership_id", it) }
        val participants = JSONArray().put(primary)
        guests.forEach { guest ->
            participants.put(
                JSONObject()
                    .put("customer_name", guest.name)
                    .put("customer_email", guest.email)
                    .put("customer_date_of_birth", guest.dateOfBirth)
                    .put("service_id", guest.serviceId)
                    .put("staff_id", guest.staffId)
                    .apply {
                        guest.customerId?.let { put("customer_id", it) }
                        guest.membershipId?.let { put("membership_id", it) }
                        // A guest without a membership gets an explicit JSON null for
                        // membership_id rather than no key; with one, the previous line has
                        // already set the id.
                        if (guest.membershipId == null) put("membership_id", JSONObject.NULL)
                        put("resource_ids", JSONArray(guest.resourceIds.toList()))
                        // As for the primary, phone and consent are sent only when the guest is
                        // not an existing customer.
                        if (guest.customerId == null) {
                            put("customer_phone", guest.phone)
                                .put("guest_notifications_enabled", guest.notificationConsent)
                        }
                    }
            )
        }
        payload.put("participants", participants).put("group_name", groupName)
    }
    val response = api().book(payload)
    val appointmentArray = response.optJSONArray("appointments")
    // The id of the first returned appointment picks createdAppointment below; it is null when the
    // array is missing or empty, and 0 if that entry has no id.
    val createdId = appointmentArray?.optJSONObject(0)?.optLong("id")
    val createdAppointments = parsePortal(
        JSONObject().put("appointments", response.optJSONArray("appointments") ?: JSONArray())
    ).appointments
    // Throws IllegalArgumentException when the response yields no appointments, before any portal
    // state, feedback or slots change.
    require(createdAppointments.isNotEmpty())
    createdAppointment = createdId?.let { id -> createdAppointments.firstOrNull { it.id == id } }
    // Appending here lets the new bookings show even when the reload below fails.
    portal = portal.copy(appointments = portal.appointments + createdAppointments)
    showConfirmation(createdAppointments)
    feedback = Feedback(
        R.string.appointment_confirmed,
        body = if (guests.isEmpty()) R.string.appointment_saved else R.string.group_saved,
        success = true,
    )
    clearSlots()
    // Reload the portal; a failure here leaves the already merged booking in place
    try {
        portal = parsePortal(api().bootstrap())
    } catch (e: Exception) {
    }
}
