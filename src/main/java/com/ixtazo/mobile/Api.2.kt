package com.ixtazo.mobile

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the whole stream but throws IllegalArgumentException once the total would pass limit. The
 * check comes before each write, so the buffer never holds more than limit bytes. Exactly limit
 * bytes is accepted, and an empty stream gives an empty array.
 */
internal fun readBounded(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) return output.toByteArray()
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
}

/**
 * A missing value gives 0, and a missing channels array gives an empty set.
 */
internal fun parseReminderDrafts(rows: JSONArray): List<ReminderDraft> = rows.objects().map { row ->
    ReminderDraft(
        leadValue = row.optInt("value"),
        leadUnit = row.optString("unit"),
        channels = (row.optJSONArray("channels") ?: JSONArray()).strings().toSet()
    )
}

/**
 * A non-null modern list wins even when it is empty. Only a null modern list falls back to legacy
 * minutes, keeping positive values in first-seen order. For example, legacy [15, 0, 15, 60] gives
 * 15 and 60 minutes.
 */
internal fun editableReminderRules(
    modern: List<ReminderDraft>?,
    legacy: List<Int>,
    channels: Set<String>
): List<ReminderDraft> = modern ?: legacy.filter { it > 0 }.distinct().map { minutes ->
    ReminderDraft(minutes, "minutes", channels)
}

/**
 * An explicit JSON null for reminder_rules uses the legacy path, while an empty array yields no
 * reminders. Channels come from the appointment, then the user, then "email".
 */
private fun JSONObject.appointmentReminders(user: JSONObject): List<ReminderDraft> = editableReminderRules(
    modern = if (has("reminder_rules") && !isNull("reminder_rules"))
        (optJSONArray("reminder_rules") ?: JSONArray()).let(::parseReminderDrafts) else null,
    legacy = (optJSONArray("reminder_minutes") ?: JSONArray()).strings().mapNotNull(String::toIntOrNull),
    channels = (optJSONArray("notification_channels") ?: user.optJSONArray("notification_channels")
        ?: JSONArray().put("email")).strings().toSet()
)

/**
 * Entries that are not objects are dropped, not treated as errors.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Numeric entries become their text form, which is why callers can run toLongOrNull on id arrays.
 */
internal fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }

internal fun parsePortal(json: JSONObject): Portal {
    val business = json.optJSONObject("business") ?: JSONObject()
    val branding = business.optJSONObject("branding") ?: JSONObject()
    val user = json.optJSONObject("user") ?: JSONObject()

    return Portal(
        business = business.optString("name"),
        accent = branding.optString("primary_color", "#283A29"),
        currency = business.optString("currency"),
        userId = user.optLong("id"),
        userName = user.optString("name"),
        userRole = user.optString("role", "customer"),
        branches = (json.optJSONArray("branches") ?: JSONArray()).objects().map {
            // getLong throws when the id is missing, and only appointments catch that. The
            // timezone is not validated here.
            Branch(it.getLong("id"), it.optString("name"), it.optString("timezone", "UTC"), it.optString("address"))
        },
        services = (json.optJSONArray("services") ?: JSONArray()).objects().map {
            Service(
                id = it.getLong("id"),
                branchId = it.getLong("branch_id"),
                name = it.optString("display_name").ifBlank { it.optString("name") },
                duration = it.optInt("duration_minutes", 30),
                priceMinor = it.optLong("price_minor"),
                requirements = (it.optJSONArray("resource_requirements") ?: JSONArray()).objects().map { row ->
                    ResourceRequirement(row.optLong("resource_id"), row.optInt("quantity", 1))
                },
                priceVisibility = servicePriceVisibility(it.opt("show_price"))
            )
        },
        staff = (json.optJSONArray("staff") ?: JSONArray()).objects().map {
            Staff(
                id = it.getLong("user_id"),
                branchId = it.getLong("branch_id"),
                name = it.optJSONObject("user")?.optString("name").orEmpty(),
                serviceIds = (it.optJSONArray("service_ids") ?: JSONArray()).strings().mapNotNullTo(mutableSetOf()) { value ->
                    value.toLongOrNull()
                }
            )
        },
        appointments = (json.optJSONArray("appointments") ?: JSONArray()).objects().mapNotNull { row ->
            // Malformed rows, including those with an unknown branch timezone, are skipped.
            try {
                // Called only to throw on an unknown zone, so the row is dropped before it is
                // built. The result is not used.
                ZoneId.of((row.optJSONObject("branch") ?: JSONObject()).optString("timezone", "UTC"))
                Appointment(
                    id = row.getLong("id"),
                    serviceName = row.optJSONObject("service")?.let { it.optString("display_name").ifBlank { it.optString("name") } }.orEmpty(),
                    customerName = row.optJSONObject("customer")?.optString("name") ?: row.optString("customer_name"),
                    staffName = row.optJSONObject("staff")?.optString("name").orEmpty(),
                    branchName = row.optJSONObject("branch")?.optString("name").orEmpty(),
                    branchAddress = row.optJSONObject("branch")?.optString("address").orEmpty(),
                    branchTimezone = row.optJSONObject("branch")?.optString("timezone", "UTC") ?: "UTC",
                    startsAt = runCatching { Instant.parse(row.getString("starts_at")) }.getOrNull() ?: return@mapNotNull null,
                    endsAt = runCatching { Instant.parse(row.getString("ends_at")) }.getOrNull() ?: return@mapNotNull null,
                    status = row.optString("status"),
                    groupId = row.optLong("group_id").takeIf { it > 0 },
                    additionalServices = (row.optJSONArray("resources") ?: JSONArray()).objects().map { resource ->
                        "${resource.optString("name")} × ${resource.optJSONObject("pivot")?.optInt("quantity", 1) ?: 1}"
                    },
                    branchId = row.optLong("branch_id"),
                    serviceId = row.optLong("service_id"),
                    staffId = row.optLong("staff_id"),
                    customerAge = row.optInt("customer_age"),
                    customerDateOfBirth = parseDateOfBirth(row.optString("customer_date_of_birth")),
                    notes = row.optString("notes").takeIf { it != "null" }.orEmpty(),
                    resourceIds = (row.optJSONArray("resources") ?: JSONArray()).objects().mapTo(mutableSetOf()) { value ->
                        value.optLong("id")
                    },
                    paymentStatus = row.optString("payment_status"),
                    priceMinor = row.optLong("price_minor"),
                    currency = row.optString("currency"),
                    customerId = row.optLong("customer_id").takeIf { it > 0 },
                    reminders = row.appointmentReminders(user),
                    recipientId = row.optLong("recipient_id"),
                    paymentRecipient = row.optString("payment_recipient", "barbershop"),
                    createdBy = row.optLong("created_by")
                )
            } catch (e: Exception) {
                // Also covers a missing id from getLong. A bad starts_at or ends_at skips the row
                // through the early return rather than this catch.
                null
            }
        },
        resources = (json.optJSONArray("resources") ?: JSONArray()).objects().map {
            SharedResource(it.getLong("id"), it.getLong("branch_id"), it.optString("name"), it.optInt("capacity", 1))
        },
        customers = (json.optJSONArray("customers") ?: JSONArray()).objects().map {
            Customer(it.getLong("id"), it.optString("name"), parseDateOfBirth(it.optString("date_of_birth")))
        },
        memberships = (json.optJSONArray("memberships") ?: JSONArray()).objects().map {
            // The snapshot's plan name wins, then the live plan name, then empty.
            val snapshot = it.optJSONObject("plan_snapshot") ?: JSONObject()
            MembershipBenefit(
                id = it.getLong("id"),
                customerId = it.getLong("customer_id"),
                planName = snapshot.optString("name", it.optJSONObject("plan")?.optString("name").orEmpty()),
                remainingQuantity = it.optInt("remaining_quantity"),
                status = it.optString("status"),
                expiresAt = runCatching { Instant.parse(it.getString("ends_at")) }.getOrNull(),
                branchIds = (snapshot.optJSONArray("branch_ids") ?: JSONArray()).strings().mapNotNullTo(mutableSetOf()) {
                    value -> value.toLongOrNull()
                },
                serviceIds = (snapshot.optJSONArray("service_ids") ?: JSONArray()).strings().mapNotNullTo(mutableSetOf()) {
                    value -> value.toLongOrNull()
                },
                barberId = it.optLong("barber_id").takeIf { value -> value > 0 }
            )
        },
        membershipPlans = (json.optJSONArray("membership_plans") ?: JSONArray()).objects().map {
            MembershipPlan(
                id = it.getLong("id"),
                name = it.optString("name"),
                includedQuantity = it.optInt("included_quantity"),
                periodDays = it.optInt("period_days"),
                priceMinor = it.optLong("price_minor"),
                terms = it.optString("terms"),
                branchIds = (it.optJSONArray("branch_ids") ?: JSONArray()).strings().mapNotNullTo(mutableSetOf()) { value ->
                    value.toLongOrNull()
                },
                autoRenew = it.optJSONObject("renewal_rules")?.optBoolean("allow_auto_renew", false) ?: false
            )
        },
        notificationChannels = (user.optJSONArray("notification_channels") ?: JSONArray().put("email")).strings().toSet(),
        notificationsEnabled = user.optBoolean("notifications_enabled", true),
        avatarPath = user.optString("avatar_path").takeIf { it != "null" }.orEmpty(),
        logo = branding.optString("logo_url").let { url ->
            if (url.startsWith('/')) url
            else branding.optString("logo_path").takeIf { it.startsWith("branding/") }
                ?.let { "/storage/$it" }.orEmpty()
        },
        supportPhone = branding.optString("support_phone", branding.optString("phone")),
        supportEmail = branding.optString("support_email", branding.optString("email")),
        userEmail = user.optString("email"),
        theme = branding.optString("theme", "light"),
        font = branding.optString("font", "sans"),
        tagline = branding.optString("tagline").takeUnless { it.startsWith("{") || it == "null" }.orEmpty(),
        userPhone = user.optString("phone").takeIf { it != "null" }.orEmpty(),
        userDateOfBirth = parseDateOfBirth(user.optString("date_of_birth")),
        defaultBranchId = user.optLong("branch_id").takeIf { it > 0 },
        profileTimezone = user.optString("profile_timezone").takeIf { it.isNotBlank() && it != "null" }
    )
}

internal fun parseAppointmentConfirmation(response: JSONObject, expectedId: Long): ConfirmationRow {
    val appointment = response.getJSONObject("appointment")
    val confirmation = response.getJSONObject("confirmation")
    // Both the appointment and the confirmation must name expectedId, or this throws before
    // anything is parsed.
    require(
        appointment.getLong("id") == expectedId &&
            confirmation.getLong("appointment_id") == expectedId
    )
    // Reuses the appointment row rules. single() throws if that row is dropped for a bad timezone
    // or timestamp. Because no user is passed, reminder channels fall back to the appointment's
    // own channels or "email".
    val row = parsePortal(JSONObject().put("appointments", JSONArray().put(appointment)))
        .appointments.single()
    return ConfirmationRow(
        appointment = row,
        receipt = decodeConfirmationReceipt(
            (confirmation.jsonContractValue() as Map<*, *>),
            expectedId
        ),
        pendingSync = true
    )
}

/**
 * Converts JSON into plain Kotlin values recursively, and JSON null becomes Kotlin null. An object
 * becomes a Map, which the Map cast on the confirmation depends on.
 */
private fun Any?.jsonContractValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> keys().asSequence().associateWith { get(it).jsonContractValue() }
    is JSONArray -> (0 until length()).map { get(it).jsonContractValue() }
    else -> this
}
