// Stand-in for the portal's API resources: how the stub's state is written out as the JSON the
// app reads (only the fields it reads; keys are left out rather than sent as null, except where
// the confirmation receipt's contract asks for null).
package com.ixtazo.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

fun iso(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()

fun StubState.businessJson(): JSONObject = JSONObject().put("name", business.name).put("currency", business.currency).put(
    "branding", JSONObject().put("primary_color", business.primaryColor).put("logo_url", "/storage/branding/logo.png")
        .put("support_phone", business.supportPhone).put("support_email", business.supportEmail).put("tagline", business.tagline),
)

fun StubState.configJson(): JSONObject = JSONObject().put("enabled", communications.enabled)
    .put("availability", JSONObject(communications.available.mapValues { JSONObject().put("available", it.value) }))
    .put("android", JSONObject(communications.android.toMap()))

fun avatarPath(user: User): String? = user.avatar?.let { "/storage/avatars/${user.id}-${it.version}.${it.extension}" }

fun userJson(user: User): JSONObject = JSONObject().put("id", user.id).put("name", user.name).put("email", user.email).put("role", user.role)
    .put("phone", user.phone).put("notification_channels", JSONArray(user.channels)).put("notifications_enabled", user.notificationsEnabled)
    .put("locale", user.locale).apply {
        user.dateOfBirth?.let { put("date_of_birth", it.toString()) }
        user.branchId?.let { put("branch_id", it) }
        avatarPath(user)?.let { put("avatar_path", it) }
    }

fun branchJson(branch: Branch): JSONObject =
    JSONObject().put("id", branch.id).put("name", branch.name).put("address", branch.address).put("timezone", branch.timezone)

fun StubState.row(a: Appointment): JSONObject {
    val service = service(a.serviceId)
    return JSONObject().put("id", a.id).put("starts_at", iso(a.startsAt)).put("ends_at", iso(a.endsAt)).put("status", a.status)
        .put("branch_id", a.branchId).put("service_id", a.serviceId).put("staff_id", a.staffId)
        .put("branch", branchJson(branch(a.branchId)))
        .put("service", JSONObject().put("name", service.name).put("display_name", service.displayName))
        .put("customer", JSONObject().put("name", a.customerName))
        .put("staff", JSONObject().put("name", user(a.staffId).name))
        .put("resources", JSONArray(a.resources.map { (id, quantity) ->
            JSONObject().put("id", id).put("name", resources.first { it.id == id }.name).put("pivot", JSONObject().put("quantity", quantity))
        }))
        .put("notes", a.notes).put("payment_status", a.paymentStatus).put("price_minor", a.priceMinor).put("currency", business.currency)
        .put("reminder_rules", JSONArray(a.reminders.map { JSONObject().put("value", it.value).put("unit", it.unit).put("channels", JSONArray(it.channels)) }))
        .put("notification_channels", JSONArray(a.channels)).put("created_by", a.createdBy)
        .apply {
            a.customerId?.let { put("customer_id", it) }
            a.groupId?.let { put("group_id", it) }
            a.customerDob?.let { put("customer_date_of_birth", it.toString()).put("customer_age", yearsOn(it, a.startsAt.atZone(branch(a.branchId).zone).toLocalDate())) }
        }
}

fun StubState.membershipJson(m: Membership): JSONObject {
    val plan = plan(m.planId)
    return JSONObject().put("id", m.id).put("customer_id", m.customerId).put("plan_id", plan.id).put("branch_id", m.branchId)
        .put("plan_snapshot", JSONObject().put("name", plan.name).put("branch_ids", JSONArray(plan.branchIds)).put("service_ids", JSONArray(plan.serviceIds)))
        .put("status", m.status).put("remaining_quantity", m.remaining).put("starts_at", iso(m.startsAt)).put("ends_at", iso(m.endsAt))
        .put("auto_renew", m.autoRenew).put("cancel_at_period_end", m.cancelAtPeriodEnd)
        .apply { m.barberId?.let { put("barber_id", it) } }
}

fun StubState.paymentJson(p: Payment): JSONObject = JSONObject().put("id", p.id).put("status", p.status).put("kind", p.kind)
    .put("amount_minor", p.amountMinor).put("currency", p.currency).put("merchant_account_id", p.merchantAccountId)
    .put("provider", merchantAccounts.first { it.id == p.merchantAccountId }.provider).put("created_at", iso(p.createdAt))
    .put("refund_balance_unconfirmed", false)
    .apply {
        p.appointmentId?.let { put("appointment_id", it) }
        p.membershipId?.let { put("membership_id", it) }
    }

fun invoiceJson(i: Invoice): JSONObject = JSONObject().put("id", i.id).put("number", i.number).put("payment_id", i.paymentId)
    .put("issued_at", iso(i.issuedAt)).put("amount_minor", i.amountMinor).put("currency", i.currency)

fun merchantJson(m: MerchantAccount): JSONObject =
    JSONObject().put("id", m.id).put("provider", m.provider).put("name", m.name).put("supports_recurring", m.supportsRecurring)

/** A message is pending for 2 seconds after it is queued, then sending until 4 seconds, then delivered; failed is decided when queued. */
fun messageState(message: Message, now: Instant): String = when {
    message.failed -> "failed"
    now < message.queuedAt.plusSeconds(2) -> "pending"
    now < message.queuedAt.plusSeconds(4) -> "sending"
    else -> "delivered"
}

val receiptStates = listOf("pending", "sending", "accepted", "delivered", "failed", "unknown", "skipped")

/** The confirmation receipt; refresh_after_seconds and the proofs are sent as null where the contract says so. */
fun StubState.confirmationJson(appointmentId: Long): JSONObject {
    val confirmation = confirmations[appointmentId]
    val now = Instant.now()
    val messages = confirmation?.messages.orEmpty()
    val channels = messages.groupBy { it.channel }.map { (channel, sent) ->
        val counts = receiptStates.associateWith { state -> sent.count { messageState(it, now) == state } }
        val known = counts.filterValues { it > 0 }.keys
        JSONObject().put("channel", channel)
            .put("status", when {
                known.isEmpty() -> "unknown"
                known.size == 1 -> known.single()
                known.all { it == "accepted" || it == "delivered" } -> "accepted"
                else -> "partial"
            })
            .put("counts", JSONObject(counts.toMap()))
            .put("retryable_count", counts.getValue("failed")).put("retryable", counts.getValue("failed") > 0)
    }
    val active = messages.any { messageState(it, now) in setOf("pending", "sending") }
    return JSONObject().put("appointment_id", appointmentId)
        .put("confirmation_id", confirmation?.id ?: JSONObject.NULL)
        .put("retry_token", confirmation?.retryToken ?: JSONObject.NULL)
        .put("channels", JSONArray(channels))
        .put("refresh_after_seconds", if (active) 5 else JSONObject.NULL)
}
