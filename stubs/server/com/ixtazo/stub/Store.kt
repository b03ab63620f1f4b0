// Stand-in for the portal server's database: the stub's whole state, in memory, seeded from
// seed.json. Tests read and change it directly (for example a payment's status).
package com.ixtazo.stub

import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

data class Business(var name: String, var currency: String, var primaryColor: String, var tagline: String, var supportPhone: String, var supportEmail: String)
data class Communications(var enabled: Boolean, val available: MutableMap<String, Boolean>, val android: MutableMap<String, String>)
data class Branch(val id: Long, val name: String, val address: String, val timezone: String, val hours: Map<DayOfWeek, List<Pair<LocalTime, LocalTime>>>) {
    val zone: ZoneId get() = ZoneId.of(timezone)
}
data class Service(val id: Long, val branchId: Long, val name: String, val displayName: String, val durationMinutes: Int, val priceMinor: Long, val resources: Map<Long, Int>, val minAge: Int?, val maxAge: Int?)
data class Staff(val userId: Long, val branchId: Long, val serviceIds: Set<Long>)
data class Resource(val id: Long, val branchId: Long, val name: String, val capacity: Int)
data class Avatar(val bytes: ByteArray, val mime: String, val version: Int) {
    val extension: String get() = mime.substringAfter('/').replace("jpeg", "jpg")
}
data class User(
    val id: Long, var name: String, var email: String, var password: String?, val role: String,
    var phone: String = "", var dateOfBirth: LocalDate? = null, val branchId: Long? = null, var locale: String = "en",
    var notificationsEnabled: Boolean = true, var channels: List<String> = listOf("email"), var avatar: Avatar? = null,
    val preferences: MutableMap<String, MutableMap<String, Any>> = mutableMapOf(),
) {
    val isStaff: Boolean get() = role != "customer"
}
data class Token(val userId: Long, val deviceName: String)
data class SocialRequest(val id: String, val provider: String, val challenge: String, var code: String? = null, var used: Boolean = false)
data class PushDevice(val id: Long, var userId: Long, val token: String, var deviceName: String)
data class ReminderRule(val value: Int, val unit: String, val channels: List<String>) {
    val minutes: Long get() = value * when (unit) { "days" -> 1440L; "hours" -> 60L; else -> 1L }
}
data class Appointment(
    val id: Long, var branchId: Long, var serviceId: Long, var staffId: Long, val customerId: Long?, val customerName: String,
    val customerEmail: String, val customerPhone: String, var customerDob: LocalDate?, var startsAt: Instant, var endsAt: Instant,
    var status: String, val groupId: Long?, var resources: Map<Long, Int>, var notes: String, var priceMinor: Long,
    var paymentStatus: String, var membershipId: Long?, var reminders: List<ReminderRule>, val channels: List<String>,
    val createdBy: Long, var version: Long,
)
data class Group(val id: Long, val name: String, val branchId: Long, val createdBy: Long)
data class Message(val channel: String, var queuedAt: Instant, var failed: Boolean)
data class Confirmation(val appointmentId: Long, val id: String, var retryToken: String, val messages: MutableList<Message>)
data class MerchantAccount(val id: Long, val provider: String, val name: String, val supportsRecurring: Boolean)
data class Plan(val id: Long, val name: String, val includedQuantity: Int, val periodDays: Int, val priceMinor: Long, val terms: String, val branchIds: List<Long>, val serviceIds: List<Long>, val allowAutoRenew: Boolean)
data class Membership(
    val id: Long, val customerId: Long, val planId: Long, val branchId: Long, val barberId: Long?, var status: String,
    var startsAt: Instant, var endsAt: Instant, var remaining: Int, var autoRenew: Boolean, var cancelAtPeriodEnd: Boolean = false,
)
data class Payment(
    val id: Long, val userId: Long, val kind: String, val appointmentId: Long?, val membershipId: Long?, val amountMinor: Long,
    val currency: String, val merchantAccountId: Long, var status: String, val idempotencyKey: String?, val createdAt: Instant,
    var settled: Boolean = false,
)
data class Invoice(val id: Long, val paymentId: Long, val userId: Long, val number: String, val issuedAt: Instant, val amountMinor: Long, val currency: String)

/** Days and times in the seed are relative to today in the branch's time zone, so the data never goes stale. */
class StubState(seed: JSONObject) {
    /** The base URL clients use; set when the server starts. */
    var base = ""
    val business: Business
    val communications: Communications
    val logo: ByteArray
    val branches: List<Branch>
    val services: List<Service>
    val staff: List<Staff>
    val resources: List<Resource>
    val users = mutableListOf<User>()
    val appointments = mutableListOf<Appointment>()
    val groups = mutableListOf<Group>()
    val merchantAccounts: List<MerchantAccount>
    val plans: List<Plan>
    val memberships = mutableListOf<Membership>()
    val payments = mutableListOf<Payment>()
    val invoices = mutableListOf<Invoice>()
    val tokens = mutableMapOf<String, Token>()
    /** E-mail to the reset token that the stand-in "mail" (stdout) carried. */
    val resetTokens = mutableMapOf<String, String>()
    val socialRequests = mutableMapOf<String, SocialRequest>()
    /** Which user each social provider stand-in signs in. */
    val socialUsers = mutableMapOf<String, Long>()
    val pushDevices = mutableListOf<PushDevice>()
    val confirmations = mutableMapOf<Long, Confirmation>()
    /** The X-App-Locale header of the latest API call. */
    var locale = ""
    /** Bumped by every appointment change; an appointment keeps the value of its last change. */
    var version = 0L

    init {
        val b = seed.getJSONObject("business")
        business = Business(b.getString("name"), b.getString("currency"), b.getString("primary_color"), b.getString("tagline"), b.getString("support_phone"), b.getString("support_email"))
        logo = logoPng(business.primaryColor)
        val c = seed.getJSONObject("communications")
        communications = Communications(
            c.getBoolean("enabled"),
            c.getJSONObject("available").let { a -> a.keys().asSequence().associateWith { a.getBoolean(it) }.toMutableMap() },
            c.getJSONObject("android").let { a -> a.keys().asSequence().associateWith { a.getString(it) }.toMutableMap() },
        )
        branches = seed.getJSONArray("branches").objs().map { o ->
            val hours = o.getJSONObject("hours")
            Branch(o.getLong("id"), o.getString("name"), o.getString("address"), o.getString("timezone"), hours.keys().asSequence().associate { day ->
                DayOfWeek.valueOf(day.uppercase()) to hours.getJSONArray(day).strings().map { span ->
                    span.split('-').let { LocalTime.parse(it[0]) to LocalTime.parse(it[1]) }
                }
            })
        }
        services = seed.getJSONArray("services").objs().map { o ->
            val needs = o.optJSONObject("resources") ?: JSONObject()
            Service(o.getLong("id"), o.getLong("branch_id"), o.getString("name"), o.optString("display_name"), o.getInt("duration_minutes"), o.getLong("price_minor"),
                needs.keys().asSequence().associate { it.toLong() to needs.getInt(it) }, o.optIntOrNull("min_age"), o.optIntOrNull("max_age"))
        }
        staff = seed.getJSONArray("staff").objs().map { Staff(it.getLong("user_id"), it.getLong("branch_id"), it.getJSONArray("service_ids").longs().toSet()) }
        resources = seed.getJSONArray("resources").objs().map { Resource(it.getLong("id"), it.getLong("branch_id"), it.getString("name"), it.getInt("capacity")) }
        seed.getJSONArray("users").objs().forEach { o ->
            users += User(o.getLong("id"), o.getString("name"), o.getString("email"), o.optString("password").ifEmpty { null }, o.getString("role"),
                o.optString("phone"), o.optString("date_of_birth").ifEmpty { null }?.let(LocalDate::parse), o.optLongOrNull("branch_id"),
                channels = o.optJSONArray("notification_channels")?.strings() ?: listOf("email"))
        }
        seed.getJSONArray("groups").objs().forEach { groups += Group(it.getLong("id"), it.getString("name"), it.getLong("branch_id"), it.getLong("created_by")) }
        seed.getJSONArray("appointments").objs().forEach { o ->
            val branch = branch(o.getLong("branch_id"))
            val service = service(o.getLong("service_id"))
            val customer = user(o.getLong("customer_id"))
            val start = relative(branch.zone, o.getInt("day"), o.getString("time"))
            appointments += Appointment(o.getLong("id"), branch.id, service.id, o.getLong("staff_id"), customer.id, customer.name, customer.email, customer.phone,
                customer.dateOfBirth, start, start.plusSeconds(service.durationMinutes * 60L), o.getString("status"), o.optLongOrNull("group_id"),
                service.resources, "", service.priceMinor, "unpaid", null, listOf(ReminderRule(1, "days", customer.channels)), customer.channels,
                o.optLongOrNull("created_by") ?: customer.id, ++version)
        }
        merchantAccounts = seed.getJSONArray("merchant_accounts").objs().map { MerchantAccount(it.getLong("id"), it.getString("provider"), it.getString("name"), it.getBoolean("supports_recurring")) }
        plans = seed.getJSONArray("membership_plans").objs().map {
            Plan(it.getLong("id"), it.getString("name"), it.getInt("included_quantity"), it.getInt("period_days"), it.getLong("price_minor"), it.getString("terms"),
                it.getJSONArray("branch_ids").longs(), it.getJSONArray("service_ids").longs(), it.getBoolean("allow_auto_renew"))
        }
        seed.getJSONArray("memberships").objs().forEach { o ->
            val plan = plan(o.getLong("plan_id"))
            val start = relative(branch(o.getLong("branch_id")).zone, o.getInt("day"), "00:00")
            memberships += Membership(o.getLong("id"), o.getLong("customer_id"), plan.id, o.getLong("branch_id"), o.optLongOrNull("barber_id"), o.getString("status"),
                start, start.plus(Duration.ofDays(plan.periodDays.toLong())), o.getInt("remaining_quantity"), o.getBoolean("auto_renew"))
        }
        seed.getJSONArray("payments").objs().forEach { o ->
            payments += Payment(o.getLong("id"), o.getLong("user_id"), o.getString("kind"), o.optLongOrNull("appointment_id"), o.optLongOrNull("membership_id"),
                o.getLong("amount_minor"), business.currency, o.getLong("merchant_account_id"), o.getString("status"), null,
                Instant.now().minus(Duration.ofDays(o.getLong("days_ago"))).truncatedTo(ChronoUnit.SECONDS))
        }
        // Earlier periods of one plan: an expired membership and its paid payment per period, going
        // back from the customer's first seeded membership, enough for several billing pages.
        seed.getJSONObject("history").let { h ->
            val plan = plan(h.getLong("plan_id"))
            val first = memberships.filter { it.customerId == h.getLong("user_id") }.minOf { it.startsAt }
            for (period in 1..h.getInt("periods")) {
                val start = first.minus(Duration.ofDays(plan.periodDays.toLong() * period))
                val membership = Membership(nextId(memberships) { it.id }, h.getLong("user_id"), plan.id, plan.branchIds.first(), null, "expired",
                    start, start.plus(Duration.ofDays(plan.periodDays.toLong())), 0, false)
                memberships += membership
                payments += Payment(nextId(payments) { it.id }, membership.customerId, "membership", null, membership.id, plan.priceMinor, business.currency,
                    h.getLong("merchant_account_id"), "paid", null, start)
            }
        }
        seed.getJSONObject("social").let { s -> s.keys().forEach { socialUsers[it] = s.getLong(it) } }
        settle(seeding = true)
    }

    fun user(id: Long) = users.find { it.id == id } ?: fail(404, "The user was not found.")
    fun branch(id: Long) = branches.find { it.id == id } ?: fail(422, "Choose a branch.")
    fun service(id: Long) = services.find { it.id == id } ?: fail(422, "Choose a service.")
    fun plan(id: Long) = plans.find { it.id == id } ?: fail(422, "Choose a membership plan.")

    /**
     * Applies what a paid payment brings, once per payment: the appointment is paid, a bought
     * membership becomes active, a renewal extends it, and an invoice is issued. Runs before every
     * request, so a payment a test marks paid takes effect on the next call.
     */
    fun settle(seeding: Boolean = false) {
        val now = Instant.now()
        payments.filter { it.status == "paid" && !it.settled }.forEach { p ->
            p.settled = true
            val membership = memberships.find { it.id == p.membershipId }
            when (p.kind) {
                "appointment" -> appointments.find { it.id == p.appointmentId }?.let { it.paymentStatus = "paid"; it.version = ++version }
                "membership" -> membership?.takeIf { it.status == "pending" }?.status = "active"
                "renewal" -> membership?.let { m ->
                    val plan = plan(m.planId)
                    m.endsAt = m.endsAt.plus(Duration.ofDays(plan.periodDays.toLong()))
                    m.remaining += plan.includedQuantity
                    if (m.status == "expired") m.status = "active"
                }
            }
            val id = nextId(invoices) { it.id }
            invoices += Invoice(id, p.id, p.userId, "INV-%05d".format(id), if (seeding) p.createdAt else now, p.amountMinor, p.currency)
        }
        memberships.filter { it.status == "active" && it.endsAt < now }.forEach { it.status = if (it.cancelAtPeriodEnd) "cancelled" else "expired" }
    }
}

class Failure(val status: Int, message: String, val extra: JSONObject = JSONObject()) : RuntimeException(message)

fun fail(status: Int, message: String, extra: JSONObject = JSONObject()): Nothing = throw Failure(status, message, extra)

fun <T> nextId(rows: List<T>, id: (T) -> Long): Long = (rows.maxOfOrNull(id) ?: 0L) + 1

fun relative(zone: ZoneId, day: Int, time: String): Instant =
    LocalDate.now(zone).plusDays(day.toLong()).atTime(LocalTime.parse(time)).atZone(zone).toInstant()

private val random = SecureRandom()

fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
fun JSONArray.longs(): List<Long> = (0 until length()).map { getLong(it) }
fun JSONObject.optLongOrNull(key: String): Long? = optLong(key).takeIf { it > 0 }
fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null
