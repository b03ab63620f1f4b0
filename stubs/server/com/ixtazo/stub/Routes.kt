// Stand-in for the portal's mobile API (/api/mobile/...): one handler per call the app makes,
// each answering from and changing the in-memory state. Billing and social sign-in are stand-ins
// too: nothing here settles a payment, and each social provider signs in a fixed seeded user.
package com.ixtazo.stub

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class Call(val user: User?, val token: String?, val args: List<String>, val query: Map<String, String>, val body: JSONObject, val raw: ByteArray, val contentType: String) {
    val me: User get() = user ?: fail(401, "Sign in to continue.")
    fun id(index: Int = 0): Long = args[index].toLongOrNull() ?: fail(404, "Not found.")
}

class Reply(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String = "", val location: String? = null)

fun ok(json: JSONObject, status: Int = 200) = Reply(status, json.toString().toByteArray(), "application/json; charset=utf-8")

private val done = Reply(204)

class Route(val method: String, path: String, val auth: Boolean, val handle: StubState.(Call) -> Reply) {
    val pattern = Regex(path.replace(Regex("\\{\\w+\\}"), "([^/]+)"))
}

private val statuses = setOf("pending", "confirmed", "checked_in", "in_progress", "completed", "cancelled", "no_show")
private val knownChannels = setOf("email", "sms", "push")
private val reminderLimits = mapOf("minutes" to 5_256_000, "hours" to 87_600, "days" to 3_650)

val routes = listOf(
    Route("GET", "branding", false) {
        ok(JSONObject().put("app_connect", JSONObject().put("protocol", "ixtazo.portal").put("version", 1).put("portal_url", base)).put("business", businessJson()))
    },
    Route("GET", "communications/config", false) { ok(configJson()) },
    Route("POST", "token", false) { c ->
        val email = c.body.optString("email").trim()
        issueToken(users.find { it.email.equals(email, true) && it.password != null && it.password == c.body.optString("password") }
            ?: fail(422, "These credentials do not match our records."), c.body)
    },
    Route("POST", "register", false) { c -> register(c.body) },
    Route("POST", "forgot", false) { c ->
        users.find { it.email.equals(c.body.optString("email").trim(), true) }?.let {
            val token = hex(4).uppercase()
            resetTokens[it.email] = token
            println("[stub mail] To ${it.email}: your password reset token is $token")
        }
        ok(JSONObject().put("message", "If the address is registered, a reset token has been sent."))
    },
    Route("POST", "reset-password", false) { c ->
        val user = users.find { it.email.equals(c.body.optString("email").trim(), true) }
        if (user == null || !resetTokens[user.email].equals(c.body.optString("token").trim(), true)) fail(422, "This password reset token is invalid.")
        user.password = password(c.body)
        resetTokens.remove(user.email)
        tokens.values.removeIf { it.userId == user.id }
        ok(JSONObject().put("message", "Your password has been reset."))
    },
    Route("POST", "social/{provider}/start", false) { c ->
        if (c.args[0] !in socialUsers) fail(404, "This sign-in provider is not available.")
        val challenge = c.body.optString("code_challenge")
        if (c.body.optString("code_challenge_method") != "S256" || !Regex("[A-Za-z0-9_-]{43}").matches(challenge)) fail(422, "A PKCE S256 code challenge is required.")
        val request = SocialRequest(hex(16), c.args[0], challenge).also { socialRequests[it.id] = it }
        ok(JSONObject().put("request_id", request.id).put("authorization_url", "$base/social/authorize?request_id=${request.id}"))
    },
    Route("POST", "social/exchange", false) { c ->
        val request = socialRequests[c.body.optString("request_id")]
        val digest = MessageDigest.getInstance("SHA-256").digest(c.body.optString("code_verifier").toByteArray())
        if (request == null || request.used || request.code == null || request.code != c.body.optString("code") ||
            Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != request.challenge
        ) fail(422, "The sign-in could not be completed. Try again.")
        request.used = true
        issueToken(user(socialUsers.getValue(request.provider)), c.body)
    },
    Route("DELETE", "token", true) { c -> tokens.remove(c.token); done },
    Route("GET", "bootstrap", true) { c -> ok(bootstrap(c.me)) },
    Route("GET", "calendar", true) { c ->
        val branch = branch(c.query["branch_id"]?.toLongOrNull() ?: 0)
        val window = LocalDate.parse(c.query["from"].orEmpty())..LocalDate.parse(c.query["to"].orEmpty())
        val rows = appointments.filter { it.branchId == branch.id && visible(c.me, it) && it.startsAt.atZone(branch.zone).toLocalDate() in window }.sortedBy { it.id }
        val revision = MessageDigest.getInstance("SHA-256").digest(rows.joinToString(",") { "${it.id}:${it.version}" }.toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
        if (revision == c.query["revision"]) ok(JSONObject().put("revision", revision).put("unchanged", true))
        else ok(JSONObject().put("revision", revision).put("unchanged", false).put("appointments", JSONArray(rows.map { row(it) })))
    },
    Route("GET", "appointments/{id}", true) { c -> ok(JSONObject().put("appointment", row(appointmentFor(c)))) },
    Route("POST", "availability", true) { c ->
        val branch = branch(c.body.optLong("branch_id"))
        ok(availability(branch, LocalDate.parse(c.body.optString("date")), listOf(need(c.body, branch, c.me, true)),
            setOfNotNull(c.body.optLongOrNull("appointment_id")), alternativeFrom(c.body), false))
    },
    Route("POST", "scheduling/group-availability", true) { c ->
        val branch = branch(c.body.optLong("branch_id"))
        val needs = c.body.getJSONArray("participants").objs().mapIndexed { i, p -> need(p, branch, c.me, i == 0) }
        if (needs.isEmpty()) fail(422, "Add the participants.")
        ok(availability(branch, LocalDate.parse(c.body.optString("date")), needs, emptySet(), alternativeFrom(c.body), true))
    },
    Route("POST", "appointment-groups/{id}/availability", true) { c ->
        val group = groupFor(c, true)
        val active = active(group)
        ok(availability(branch(group.branchId), LocalDate.parse(c.body.optString("date")), active.map { memberNeed(it) },
            active.map { it.id }.toSet(), alternativeFrom(c.body), true))
    },
    Route("POST", "appointments", true) { c -> book(c.me, c.body) },
    Route("PATCH", "appointments/{id}", true) { c -> edit(appointmentFor(c), c.body) },
    Route("PATCH", "appointments/{id}/status", true) { c ->
        val a = appointmentFor(c)
        val status = c.body.optString("status")
        if (status !in statuses) fail(422, "Choose a valid status.")
        if (!c.me.isStaff && status != "cancelled") fail(403, "Only the business can set this status.")
        if (status == "cancelled") cancel(a) else { a.status = status; a.version = ++version }
        ok(JSONObject().put("appointment", row(a)))
    },
    Route("PATCH", "appointments/{id}/reminders", true) { c ->
        val a = appointmentFor(c)
        a.reminders = rules(c.body, a.channels)
        a.version = ++version
        ok(JSONObject().put("appointment", row(a)))
    },
    Route("POST", "communications/reminder-preview", true) { c ->
        val branch = branch(c.body.optLong("branch_id"))
        val start = LocalDate.parse(c.body.optString("date")).atTime(time(c.body.optString("time"))).atZone(branch.zone).toInstant()
        val now = Instant.now()
        ok(JSONObject().put("starts_at", iso(start)).put("reminders", JSONArray(rules(c.body, emptyList()).map { rule ->
            val sendAt = start.minusSeconds(rule.minutes * 60)
            JSONObject().put("value", rule.value).put("unit", rule.unit).put("channels", JSONArray(rule.channels)).put("send_at", iso(sendAt))
                .put("status", when {
                    start <= now -> "skip_appointment"
                    sendAt < now.minusSeconds(60) -> "skip_late"
                    sendAt <= now.plusSeconds(60) -> "send_now"
                    else -> "scheduled"
                })
        })))
    },
    Route("GET", "appointments/{id}/confirmation", true) { c ->
        val a = appointmentFor(c)
        ok(JSONObject().put("appointment", row(a)).put("confirmation", confirmationJson(a.id)))
    },
    Route("POST", "appointments/{id}/confirmation/retry", true) { c ->
        val a = appointmentFor(c)
        val confirmation = confirmations[a.id]
        if (confirmation == null || confirmation.id != c.body.optString("confirmation_id") || confirmation.retryToken != c.body.optString("retry_token")) {
            fail(409, "The confirmation changed meanwhile; its current state is shown.",
                JSONObject().put("error_id", "confirmation_changed").put("appointment", row(a)).put("confirmation", confirmationJson(a.id)))
        }
        val channels = c.body.optJSONArray("channels")?.strings().orEmpty()
        confirmation.messages.filter { it.failed && it.channel in channels }.forEach { it.queuedAt = Instant.now(); it.failed = !deliverable(it.channel, a) }
        confirmation.retryToken = hex(32)
        ok(JSONObject().put("appointment", row(a)).put("confirmation", confirmationJson(a.id)))
    },
    Route("GET", "appointment-groups/{id}", true) { c ->
        val group = groupFor(c, false)
        ok(JSONObject().put("group", JSONObject().put("id", group.id).put("name", group.name).put("branch_id", group.branchId).put("created_by", group.createdBy))
            .put("appointments", JSONArray(appointments.filter { it.groupId == group.id }.map { row(it) })))
    },
    Route("PATCH", "appointment-groups/{id}", true) { c ->
        val group = groupFor(c, true)
        val active = active(group)
        if (c.body.optBoolean("cancel")) active.forEach { cancel(it) } else {
            val branch = branch(group.branchId)
            val date = LocalDate.parse(c.body.optString("date"))
            val time = time(c.body.optString("time"))
            val opening = openings(branch, date, active.map { memberNeed(it) }, active.map { it.id }.toSet()).find { it.time == time } ?: unavailable()
            val start = date.atTime(time).atZone(branch.zone).toInstant()
            active.forEachIndexed { i, a ->
                a.startsAt = start; a.endsAt = start.plusSeconds(service(a.serviceId).durationMinutes * 60L); a.staffId = opening.staffIds[i]
                a.version = ++version
                confirm(a)
            }
        }
        ok(JSONObject().put("appointments", JSONArray(appointments.filter { it.groupId == group.id }.map { row(it) })))
    },
    Route("POST", "appointment-groups/{id}/participants", true) { c -> addParticipant(groupFor(c, true), c.me, c.body) },
    Route("DELETE", "appointment-groups/{id}/participants/{appointment}", true) { c ->
        val group = groupFor(c, true)
        val a = appointments.find { it.id == c.id(1) && it.groupId == group.id } ?: fail(404, "The participant was not found.")
        cancel(a)
        ok(JSONObject().put("appointment", row(a)))
    },
    Route("PATCH", "preferences", true) { c ->
        val preferences = c.body.optJSONObject("preferences") ?: fail(422, "Send the preferences to save.")
        preferences.keys().forEach { module ->
            val values = preferences.getJSONObject(module)
            val stored = c.me.preferences.getOrPut(module) { mutableMapOf() }
            values.keys().forEach { stored[it] = values.get(it) }
        }
        ok(JSONObject().put("preferences", preferencesJson(c.me)))
    },
    Route("PATCH", "customer/preferences", true) { c -> ok(JSONObject().put("user", userJson(savePreferences(c.me, c.body)))) },
    Route("POST", "customer/avatar", true) { c ->
        val (bytes, mime) = multipartPart(c.contentType, c.raw, "avatar") ?: fail(422, "Choose a photo.")
        if (mime !in setOf("image/png", "image/jpeg", "image/webp") || bytes.size !in 1..5 * 1024 * 1024) {
            fail(422, "The photo must be a PNG, JPEG or WebP image of at most 5 MB.")
        }
        c.me.avatar = Avatar(bytes, mime, (c.me.avatar?.version ?: 0) + 1)
        ok(JSONObject().put("avatar_url", avatarPath(c.me)))
    },
    Route("DELETE", "customer/avatar", true) { c -> c.me.avatar = null; done },
    Route("POST", "push-devices", true) { c ->
        val token = c.body.optString("token").ifBlank { fail(422, "A device token is required.") }
        val name = c.body.optString("device_name").take(100)
        val device = pushDevices.find { it.token == token }?.also { it.userId = c.me.id; it.deviceName = name }
            ?: PushDevice(nextId(pushDevices) { it.id }, c.me.id, token, name).also { pushDevices += it }
        ok(JSONObject().put("device", JSONObject().put("id", device.id)))
    },
    Route("DELETE", "push-devices/{id}", true) { c ->
        val device = pushDevices.find { it.id == c.id() } ?: fail(404, "The device was not found.")
        if (device.userId != c.me.id) fail(403, "This device belongs to another account.")
        pushDevices.remove(device)
        done
    },
    Route("GET", "billing/overview", true) { c -> ok(billingOverview(c.me, c.query)) },
    Route("POST", "billing/appointments/{id}/checkout", true) { c ->
        val a = appointmentFor(c)
        reused(c) ?: run {
            if (a.status == "cancelled" || a.paymentStatus in setOf("paid", "covered")) fail(422, "This appointment has nothing to pay.")
            checkout(pay(c, "appointment", a.id, null, a.priceMinor))
        }
    },
    Route("POST", "billing/memberships/purchase", true) { c -> reused(c) ?: purchase(c) },
    Route("POST", "billing/memberships/{id}/renew", true) { c ->
        val m = membershipFor(c)
        reused(c) ?: run {
            if (m.status in setOf("pending", "cancelled")) fail(422, "This membership cannot be renewed.")
            checkout(pay(c, "renewal", null, m.id, plan(m.planId).priceMinor), JSONObject().put("membership", membershipJson(m)))
        }
    },
    Route("POST", "billing/memberships/{id}/cancel", true) { c ->
        val m = membershipFor(c)
        if (m.status in setOf("cancelled", "expired")) fail(422, "This membership has already ended.")
        if (c.body.optBoolean("immediate")) {
            m.status = "cancelled"
            m.endsAt = minOf(m.endsAt, Instant.now())
        } else m.cancelAtPeriodEnd = true
        m.autoRenew = false
        ok(JSONObject().put("membership", membershipJson(m)))
    },
    // The provider stand-in never settles a payment, so its state is the stored one.
    Route("POST", "billing/payments/{id}/reconcile", true) { c -> ok(JSONObject().put("payment", paymentJson(paymentFor(c)))) },
    Route("POST", "billing/payments/{id}/cancel", true) { c ->
        val p = paymentFor(c)
        if (p.status == "pending") p.status = "cancelled"
        ok(JSONObject().put("payment", paymentJson(p)))
    },
    Route("GET", "invoices/{id}/pdf", true) { c ->
        val invoice = invoices.find { it.id == c.id() && it.userId == c.me.id } ?: fail(404, "The invoice could not be retrieved.")
        Reply(200, invoicePdf(invoice), "application/pdf")
    },
)

private fun StubState.issueToken(user: User, body: JSONObject): Reply {
    val token = hex(20)
    tokens[token] = Token(user.id, body.optString("device_name"))
    return ok(JSONObject().put("token", token))
}

private fun password(body: JSONObject): String {
    val password = body.optString("password")
    if (password.length < 8) fail(422, "The password must be at least 8 characters.")
    if (password != body.optString("password_confirmation")) fail(422, "The password confirmation does not match.")
    return password
}

private fun StubState.register(body: JSONObject): Reply {
    val name = body.optString("name").trim()
    val email = body.optString("email").trim()
    if (name.isEmpty()) fail(422, "Enter your name.")
    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(422, "Enter a valid e-mail address.")
    if (users.any { it.email.equals(email, true) }) fail(422, "This e-mail address is already registered.")
    val user = User(nextId(users) { it.id }, name, email, password(body), "customer", locale = body.optString("locale").ifEmpty { "en" })
    users += user
    return issueToken(user, body)
}

fun preferencesJson(user: User) = JSONObject(user.preferences.mapValues { JSONObject(it.value.toMap()) })

private fun StubState.bootstrap(u: User): JSONObject = JSONObject()
    .put("business", businessJson())
    .put("user", userJson(u))
    .put("branches", JSONArray(branches.map(::branchJson)))
    .put("services", JSONArray(services.map { s ->
        JSONObject().put("id", s.id).put("branch_id", s.branchId).put("name", s.name).put("display_name", s.displayName)
            .put("duration_minutes", s.durationMinutes).put("price_minor", s.priceMinor)
            .put("resource_requirements", JSONArray(s.resources.map { (id, quantity) -> JSONObject().put("resource_id", id).put("quantity", quantity) }))
    }))
    .put("staff", JSONArray(staff.map { s ->
        JSONObject().put("user_id", s.userId).put("branch_id", s.branchId).put("user", JSONObject().put("name", user(s.userId).name))
            .put("service_ids", JSONArray(s.serviceIds.toList()))
    }))
    .put("appointments", JSONArray(appointments.filter { visible(u, it) }.map { row(it) }))
    .put("resources", JSONArray(resources.map { JSONObject().put("id", it.id).put("branch_id", it.branchId).put("name", it.name).put("capacity", it.capacity) }))
    .put("customers", JSONArray(users.filter { u.isStaff && !it.isStaff }.map { customer ->
        JSONObject().put("id", customer.id).put("name", customer.name).apply { customer.dateOfBirth?.let { put("date_of_birth", it.toString()) } }
    }))
    .put("memberships", JSONArray(memberships.filter { u.isStaff || it.customerId == u.id }.map { membershipJson(it) }))
    .put("membership_plans", JSONArray(plans.map { p ->
        JSONObject().put("id", p.id).put("name", p.name).put("included_quantity", p.includedQuantity).put("period_days", p.periodDays)
            .put("price_minor", p.priceMinor).put("terms", p.terms).put("branch_ids", JSONArray(p.branchIds))
            .put("renewal_rules", JSONObject().put("allow_auto_renew", p.allowAutoRenew))
    }))
    .put("ui_preferences", preferencesJson(u))

/** Staff see every appointment; a customer sees their own and the ones they booked for others. */
fun visible(u: User, a: Appointment) = u.isStaff || a.customerId == u.id || a.createdBy == u.id

private fun StubState.appointmentFor(c: Call): Appointment {
    val a = appointments.find { it.id == c.id() } ?: fail(404, "The appointment was not found.")
    if (!visible(c.me, a)) fail(403, "This appointment belongs to another customer.")
    return a
}

private fun StubState.groupFor(c: Call, manage: Boolean): Group {
    val group = groups.find { it.id == c.id() } ?: fail(404, "The group was not found.")
    val u = c.me
    if (!u.isStaff && group.createdBy != u.id && (manage || appointments.none { it.groupId == group.id && it.customerId == u.id })) {
        fail(403, "Only the person who booked the group can change it.")
    }
    return group
}

private fun StubState.active(group: Group) =
    appointments.filter { it.groupId == group.id && it.status != "cancelled" }.ifEmpty { fail(422, "The group has no active participants.") }

private fun StubState.memberNeed(a: Appointment): Need {
    val service = service(a.serviceId)
    return Need(service, a.staffId, a.customerDob, a.resources.keys - service.resources.keys, a.id)
}

private fun alternativeFrom(body: JSONObject): LocalDate? = body.optString("alternative_from").ifEmpty { null }?.let(LocalDate::parse)

private fun dateOrNull(value: String): LocalDate? = value.takeIf { Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(it) }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

private fun time(value: String): LocalTime =
    value.takeIf { Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(it) }?.let(LocalTime::parse) ?: fail(422, "Choose a time.")

private fun unavailable(): Nothing =
    fail(422, "That time is no longer available. Choose another time.", JSONObject().put("refresh_availability", true))

private fun channels(values: JSONArray?): List<String>? = values?.strings()?.filter { it in knownChannels }?.distinct()

/** reminder_rules when given, else the legacy reminder_minutes as minute rules on the given channels. */
private fun rules(body: JSONObject, channels: List<String>): List<ReminderRule> {
    val rules = body.optJSONArray("reminder_rules")?.objs().orEmpty().map {
        ReminderRule(it.getInt("value"), it.getString("unit"), it.optJSONArray("channels")?.strings().orEmpty())
    }
    rules.forEach {
        if (it.value !in 1..(reminderLimits[it.unit] ?: 0) || it.channels.isEmpty() || !knownChannels.containsAll(it.channels)) fail(422, "Check the reminder times.")
    }
    val minutes = body.optJSONArray("reminder_minutes")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
    return rules.ifEmpty { minutes.filter { it > 0 }.distinct().map { ReminderRule(it, "minutes", channels) } }
}

/** A participant as the scheduler sees it; a customer's first participant is always themselves. */
private fun StubState.need(p: JSONObject, branch: Branch, u: User, primary: Boolean): Need {
    val service = services.find { it.id == p.optLong("service_id") && it.branchId == branch.id } ?: fail(422, "Choose a service offered at this branch.")
    val customerId = if (!u.isStaff && primary) u.id else p.optLongOrNull("customer_id")
    val dob = dateOrNull(p.optString("customer_date_of_birth")) ?: users.find { it.id == customerId }?.dateOfBirth
    return Need(service, p.optLong("staff_id"), dob, p.optJSONArray("resource_ids")?.longs()?.toSet().orEmpty())
}

class Person(val id: Long?, val name: String, val email: String, val phone: String)

private fun StubState.person(p: JSONObject, u: User, primary: Boolean): Person {
    val id = if (!u.isStaff && primary) u.id else p.optLongOrNull("customer_id")?.takeIf { u.isStaff || it == u.id }
    if (id != null) return user(id).let { Person(it.id, it.name, it.email, it.phone) }
    val name = p.optString("customer_name").trim().ifEmpty { fail(422, "Enter the customer's name.") }
    return Person(null, name, p.optString("customer_email").trim(), p.optString("customer_phone").trim())
}

private fun StubState.usable(id: Long, person: Person, service: Service, start: Instant): Membership {
    val m = memberships.find { it.id == id && it.customerId == person.id } ?: fail(422, "Choose one of the customer's memberships.")
    val plan = plan(m.planId)
    if (m.status != "active" || m.remaining < 1 || start >= m.endsAt || service.id !in plan.serviceIds || service.branchId !in plan.branchIds) {
        fail(422, "This membership does not cover the appointment.")
    }
    return m
}

fun StubState.deliverable(channel: String, a: Appointment) = communications.enabled && communications.available[channel] == true &&
    (channel != "push" || pushDevices.any { it.userId == a.customerId })

/** A new confirmation: one message per channel of the appointment, queued now. */
private fun StubState.confirm(a: Appointment) {
    val now = Instant.now()
    confirmations[a.id] = Confirmation(a.id, hex(32), hex(32), a.channels.map { Message(it, now, !deliverable(it, a)) }.toMutableList())
}

private fun StubState.cancel(a: Appointment) {
    if (a.status == "cancelled") return
    a.status = "cancelled"
    a.version = ++version
    memberships.find { it.id == a.membershipId }?.let { it.remaining++ }
}

private fun StubState.create(
    branch: Branch, need: Need, staffId: Long, person: Person, consent: Boolean, start: Instant, groupId: Long?, u: User,
    channels: List<String>, rules: List<ReminderRule>, membership: Membership?,
): Appointment {
    membership?.let { it.remaining-- }
    return Appointment(nextId(appointments) { it.id }, branch.id, need.service.id, staffId, person.id, person.name, person.email, person.phone,
        need.dob, start, start.plusSeconds(need.service.durationMinutes * 60L), "confirmed", groupId, need.resources, "", need.service.priceMinor,
        if (membership != null) "covered" else "unpaid", membership?.id, rules, if (person.id != null || consent) channels else emptyList(), u.id, ++version,
    ).also { appointments += it; confirm(it) }
}

private fun StubState.book(u: User, body: JSONObject): Reply {
    val branch = branch(body.optLong("branch_id"))
    val date = LocalDate.parse(body.optString("date"))
    val time = time(body.optString("time"))
    val participants = body.optJSONArray("participants")?.takeIf { it.length() > 0 }?.objs()
    val parts = participants ?: listOf(body)
    // The booker's participant entry carries no resources; the top-level choice is theirs.
    if (!parts[0].has("resource_ids")) parts[0].put("resource_ids", body.optJSONArray("resource_ids") ?: JSONArray())
    val needs = parts.mapIndexed { i, p -> need(p, branch, u, i == 0) }
    val people = parts.mapIndexed { i, p -> person(p, u, i == 0) }
    val start = date.atTime(time).atZone(branch.zone).toInstant()
    val covers = parts.mapIndexed { i, p -> p.optLongOrNull("membership_id")?.let { usable(it, people[i], needs[i].service, start) } }
    val opening = openings(branch, date, needs).find { it.time == time } ?: unavailable()
    val channels = channels(body.optJSONArray("notification_channels")) ?: u.channels
    val rules = rules(body, channels)
    val group = participants?.let {
        Group(nextId(groups) { g -> g.id }, body.optString("group_name").trim().ifEmpty { "Group" }, branch.id, u.id).also { g -> groups += g }
    }
    val created = parts.indices.map { i ->
        create(branch, needs[i], opening.staffIds[i], people[i], parts[i].optBoolean("guest_notifications_enabled"), start, group?.id, u, channels, rules, covers[i])
    }
    return ok(JSONObject().put("appointments", JSONArray(created.map { row(it) })))
}

private fun StubState.edit(a: Appointment, body: JSONObject): Reply {
    if (a.status in setOf("cancelled", "completed", "no_show")) fail(422, "This appointment can no longer be changed.")
    val branch = branch(a.branchId)
    val local = a.startsAt.atZone(branch.zone)
    val current = service(a.serviceId)
    val date = if (body.has("date")) LocalDate.parse(body.getString("date")) else local.toLocalDate()
    val time = if (body.has("time")) time(body.getString("time")) else local.toLocalTime()
    val service = if (!body.has("service_id")) current else services.find { it.id == body.getLong("service_id") && it.branchId == branch.id }
        ?: fail(422, "Choose a service offered at this branch.")
    val staffId = if (body.has("staff_id")) body.getLong("staff_id") else a.staffId
    val selected = body.optJSONArray("resource_ids")?.longs()?.toSet() ?: (a.resources.keys - current.resources.keys)
    val dob = dateOrNull(body.optString("customer_date_of_birth")) ?: a.customerDob
    val need = Need(service, staffId, dob, selected, a.id)
    val start = date.atTime(time).atZone(branch.zone).toInstant()
    val moved = start != a.startsAt || service.id != a.serviceId || staffId != a.staffId
    if (moved || need.resources != a.resources || dob != a.customerDob) {
        val opening = openings(branch, date, listOf(need), setOf(a.id)).find { it.time == time } ?: unavailable()
        if (service.id != a.serviceId && a.membershipId == null) a.priceMinor = service.priceMinor
        a.startsAt = start; a.endsAt = start.plusSeconds(service.durationMinutes * 60L); a.serviceId = service.id
        a.staffId = opening.staffIds[0]; a.resources = need.resources; a.customerDob = dob
    }
    if (body.has("notes") && !body.isNull("notes")) a.notes = body.getString("notes").trim()
    a.version = ++version
    if (moved) confirm(a)
    return ok(JSONObject().put("appointment", row(a)))
}

/** Joins the group at its start time, which must be free for the new participant. */
private fun StubState.addParticipant(group: Group, u: User, body: JSONObject): Reply {
    val branch = branch(group.branchId)
    val members = active(group)
    // The participant joins at the time the app picked, or at the group's start.
    val start = body.optString("time").takeIf { it.isNotBlank() && body.has("date") }?.let { LocalDate.parse(body.getString("date")).atTime(LocalTime.parse(it)).atZone(branch.zone) }
        ?: members.minOf { it.startsAt }.atZone(branch.zone)
    val need = need(body, branch, u, false)
    val person = person(body, u, false)
    val cover = body.optLongOrNull("membership_id")?.let { usable(it, person, need.service, start.toInstant()) }
    val opening = openings(branch, start.toLocalDate(), listOf(need)).find { it.time == start.toLocalTime() } ?: unavailable()
    val a = create(branch, need, opening.staffIds[0], person, body.optBoolean("guest_notifications_enabled"), start.toInstant(), group.id, u,
        channels(body.optJSONArray("notification_channels")) ?: members[0].channels, members[0].reminders, cover)
    return ok(JSONObject().put("appointment", row(a)))
}

private fun StubState.savePreferences(u: User, body: JSONObject): User {
    if (body.has("notifications_enabled")) u.notificationsEnabled = body.getBoolean("notifications_enabled")
    channels(body.optJSONArray("notification_channels"))?.let { u.channels = it }
    body.optString("locale").takeIf { it in setOf("en", "sr-Cyrl", "sr-Latn") }?.let { u.locale = it }
    if (body.has("phone")) u.phone = body.optString("phone").trim()
    if (body.has("date_of_birth")) u.dateOfBirth = if (body.isNull("date_of_birth")) null else
        dateOrNull(body.getString("date_of_birth"))?.takeIf { it <= LocalDate.now() } ?: fail(422, "Enter the date of birth as YYYY-MM-DD.")
    return u
}

/** Each requested kind (all three when none is named): the caller's rows, searched, newest first, one page. */
private fun StubState.billingOverview(u: User, query: Map<String, String>): JSONObject {
    val perPage = query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 25
    val all = mapOf(
        "payments" to payments.filter { it.userId == u.id }.sortedWith(compareByDescending<Payment> { it.createdAt }.thenByDescending { it.id })
            .map { paymentJson(it) to "${it.id} ${it.status} ${it.kind}" },
        "memberships" to memberships.filter { it.customerId == u.id }.sortedWith(compareByDescending<Membership> { it.startsAt }.thenByDescending { it.id })
            .map { membershipJson(it) to "${it.id} ${it.status} ${plan(it.planId).name}" },
        "invoices" to invoices.filter { it.userId == u.id }.sortedWith(compareByDescending<Invoice> { it.issuedAt }.thenByDescending { it.id })
            .map { invoiceJson(it) to "${it.number} ${it.id}" },
    )
    val result = JSONObject().put("merchant_accounts", JSONArray(merchantAccounts.map(::merchantJson)))
    val meta = JSONObject()
    all.keys.filter { "${it}_page" in query }.ifEmpty { all.keys.toList() }.forEach { kind ->
        val search = query["${kind}_search"].orEmpty().trim()
        val rows = all.getValue(kind).filter { it.second.contains(search, true) }.map { it.first }
        val lastPage = maxOf(1, (rows.size + perPage - 1) / perPage)
        val page = query["${kind}_page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        result.put(kind, JSONArray(rows.drop((page - 1) * perPage).take(perPage)))
        meta.put(kind, JSONObject().put("page", page).put("last_page", lastPage).put("per_page", perPage).put("search", search).put("total", rows.size)
            .apply { if (page < lastPage) put("next_page", page + 1) })
    }
    return result.put("history_meta", meta)
}

private fun StubState.membershipFor(c: Call) = memberships.find { it.id == c.id() && it.customerId == c.me.id } ?: fail(404, "The membership was not found.")

private fun StubState.paymentFor(c: Call) = payments.find { it.id == c.id() && it.userId == c.me.id } ?: fail(404, "The payment was not found.")

/** The payment an earlier request with the same idempotency key made, answered again. */
private fun StubState.reused(c: Call): Reply? {
    val key = c.body.optString("idempotency_key").ifEmpty { return null }
    val payment = payments.find { it.userId == c.me.id && it.idempotencyKey == key } ?: return null
    return checkout(payment, JSONObject().apply { memberships.find { it.id == payment.membershipId }?.let { put("membership", membershipJson(it)) } })
}

private fun StubState.pay(c: Call, kind: String, appointmentId: Long?, membershipId: Long?, amount: Long): Payment {
    val account = merchantAccounts.find { it.id == c.body.optLong("merchant_account_id") } ?: fail(422, "Choose a payment method.")
    return Payment(nextId(payments) { it.id }, c.me.id, kind, appointmentId, membershipId, amount, business.currency, account.id, "pending",
        c.body.optString("idempotency_key").ifEmpty { null }, Instant.now()).also { payments += it }
}

/** The hosted payment page is the stub's own /pay/{id}, which never settles anything. */
private fun StubState.checkout(p: Payment, extra: JSONObject = JSONObject()): Reply =
    ok(extra.put("payment", paymentJson(p)).put("checkout", JSONObject().put("browser_url", "$base/pay/${p.id}").put("url", "$base/pay/${p.id}")))

private fun StubState.purchase(c: Call): Reply {
    val body = c.body
    val plan = plan(body.optLong("membership_plan_id"))
    val branch = branch(body.optLong("branch_id"))
    val account = merchantAccounts.find { it.id == body.optLong("merchant_account_id") } ?: fail(422, "Choose a payment method.")
    val startDate = LocalDate.parse(body.optString("starts_at"))
    val autoRenew = body.optBoolean("auto_renew")
    val barber = body.optLongOrNull("barber_id")
    when {
        branch.id !in plan.branchIds -> fail(422, "This plan is not offered at the chosen branch.")
        !body.optBoolean("terms_accepted") -> fail(422, "Accept the membership terms.")
        startDate < LocalDate.now(branch.zone) -> fail(422, "The membership cannot start in the past.")
        autoRenew && !(plan.allowAutoRenew && account.supportsRecurring) -> fail(422, "Automatic renewal is not available for this plan and payment method.")
        barber != null && staff.none { it.userId == barber && it.branchId == branch.id } -> fail(422, "Choose a barber from this branch.")
    }
    val start = startDate.atStartOfDay(branch.zone).toInstant()
    val m = Membership(nextId(memberships) { it.id }, c.me.id, plan.id, branch.id, barber, "pending", start,
        start.plusSeconds(plan.periodDays * 86_400L), plan.includedQuantity, autoRenew).also { memberships += it }
    return checkout(pay(c, "membership", null, m.id, plan.priceMinor), JSONObject().put("membership", membershipJson(m)))
}

private fun StubState.invoicePdf(invoice: Invoice): ByteArray {
    val payment = payments.first { it.id == invoice.paymentId }
    val owner = user(invoice.userId)
    val item = when (payment.kind) {
        "appointment" -> appointments.first { it.id == payment.appointmentId }.let { "${service(it.serviceId).name}, ${iso(it.startsAt)}" }
        else -> "${plan(memberships.first { it.id == payment.membershipId }.planId).name} membership" + if (payment.kind == "renewal") " renewal" else ""
    }
    return pdf(listOf(
        business.name, "Invoice ${invoice.number}", "Issued: ${invoice.issuedAt.atZone(ZoneOffset.UTC).toLocalDate()}",
        "Billed to: ${owner.name} <${owner.email}>", "For: $item",
        "Amount: %d.%02d %s".format(invoice.amountMinor / 100, invoice.amountMinor % 100, invoice.currency), "Payment ${payment.id}",
    ))
}
