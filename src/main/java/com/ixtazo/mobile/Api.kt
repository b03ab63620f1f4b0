/*
 * Talks to the mobile HTTP API on the configured server and turns its JSON into app models. Api
 * builds each HttpURLConnection itself: request handles JSON calls, while image, uploadAvatar and
 * invoice handle binary or multipart traffic, and each disconnects in a finally block. The locale
 * and token lambdas are read on every call, so a new session or language takes effect on the next
 * request without rebuilding Api. The top-level functions parse payloads: parsePortal maps a
 * portal payload into a Portal, availability maps slot searches, and parseAppointmentConfirmation
 * reuses parsePortal for a single appointment. Size limits are enforced while streams are read.
 */
package com.ixtazo.mobile

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paths are appended directly to server, so each JSON URL is server + "/api/mobile/" + path. A
 * trailing slash on server would produce a double slash. The token lambda returning null means
 * there is no session.
 */
class Api(
    private val server: String,
    private val locale: () -> String = { "en" },
    private val token: () -> String?
) {
    // Sends one JSON call and returns the parsed body. The steps are: configure the connection,
    // write the body if there is one, read responseCode (which performs the exchange), read at
    // most 8 MiB from the success or error stream, and parse it. It then throws ApiFailure for a
    // non-2xx code, or returns the object. A 2xx body that is empty or is not a JSON object raises
    // IOException, except on 204.
    fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true
    ): JSONObject {
        val connection = (URI("$server/api/mobile/$path").toURL().openConnection() as HttpURLConnection).apply {
            // PATCH is sent as POST with a method override header.
            requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") setRequestProperty("X-HTTP-Method-Override", "PATCH")
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx arrives as a non-2xx code and ends as an
            // ApiFailure.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-Locale", locale())
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (authenticated) {
                // With no token, an ApiFailure with code 401 is thrown before any body is written
                // or any request is sent.
                val value = token() ?: throw ApiFailure(401, "Sign in to continue.")
                setRequestProperty("Authorization", "Bearer $value")
            }
        }
        try {
            // Callers without a body (GET, DELETE) leave doOutput unset and send no payload.
            body?.let {
                connection.doOutput = true
                connection.outputStream.use { output -> output.write(it.toString().encodeToByteArray()) }
            }
            // Reading responseCode sends the request. errorStream can be null when the error has
            // no body; the fallback below turns that into an empty byte array.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val bytes = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before each write, so the buffer never holds more than
                    // 8 MiB. For example, with 8 MiB minus 100 bytes already held, a further read
                    // of 8192 bytes throws.
                    if (output.size() + read > 8 * 1024 * 1024) {
                        throw IOException("Response exceeds the supported size.")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: byteArrayOf()
            if (bytes.size > 8 * 1024 * 1024) {
                throw IOException("Response exceeds the supported size.")
            }
            // Parse failures, such as an HTML error page, an empty body or a top-level array,
            // become an empty JSONObject, so the status code alone decides what happens next.
            val json = try {
                JSONObject(bytes.decodeToString())
            } catch (e: Exception) {
                JSONObject()
            }
            // ApiFailure receives the status code, the server's message or a default text,
            // category and title (empty strings when absent), and the whole parsed object.
            if (connection.responseCode !in 200..299) {
                throw ApiFailure(
                    connection.responseCode,
                    json.optString("message", "The server could not complete the request."),
                    json.optString("category"),
                    json.optString("title"),
                    json
                )
            }
            if (json.length() == 0 && connection.responseCode != 204) {
                throw IOException("A valid application response was not returned.")
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    // Sent unauthenticated because this call is what obtains a token. The device name is "Android
    // " followed by at most the first 60 characters of Build.MODEL.
    fun login(email: String, password: String): JSONObject =
        request("POST", "token", JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_name", "Android ${Build.MODEL.take(60)}"), authenticated = false)

    fun bootstrap(): JSONObject = request("GET", "bootstrap")

    // Adds alternative_from in ISO-8601 date form when a date is given. It mutates and returns the
    // same object, so callers can wrap a builder chain in it.
    private fun availabilitySearch(
        alternativeFrom: LocalDate?,
        body: JSONObject
    ): JSONObject = body.also {
        alternativeFrom?.let { date -> body.put("alternative_from", date.toString()) }
    }

    // Builds the per-participant fields shared by single and group searches. The resources become
    // a JSON array, and customer_id is added only when the participant has one.
    private fun availabilityParticipant(participant: TimeParticipant): JSONObject =
        JSONObject()
            .put("service_id", participant.serviceId)
            .put("staff_id", participant.staffId)
            .put("customer_date_of_birth", participant.dateOfBirth)
            .put("resource_ids", JSONArray(participant.resources.toList()))
            .apply {
                participant.customerId?.let { put("customer_id", it) }
            }

    // Chooses the endpoint by query variant. Single posts participant fields plus branch, date and
    // an optional appointment_id. GroupBooking posts branch, date and a participants array.
    // GroupMove posts only the date to the group's own endpoint. Any of the three can carry
    // alternative_from.
    internal fun availability(
        query: AppointmentTimeQuery,
        alternativeFrom: LocalDate? = null
    ): AppointmentAvailability {
        val response = when (query) {
            is AppointmentTimeQuery.Single -> request(
                "POST",
                "availability",
                availabilitySearch(alternativeFrom, availabilityParticipant(query.participant)
                    .put("branch_id", query.branchId)
                    .put("date", query.date.toString())
                    .apply { query.appointmentId?.let { put("appointment_id", it) } })
            )

            is AppointmentTimeQuery.GroupBooking -> request(
                "POST",
                "scheduling/group-availability",
                availabilitySearch(alternativeFrom, JSONObject()
                    .put("branch_id", query.branchId)
                    .put("date", query.date.toString())
                    .put("participants", JSONArray(query.participants.map(::availabilityParticipant))))
            )

            is AppointmentTimeQuery.GroupMove -> request(
                "POST",
                "appointment-groups/${query.groupId}/availability",
                availabilitySearch(alternativeFrom, JSONObject().put("date", query.date.toString()))
            )
        }
        // slots is mandatory. A missing array, or any entry that is not a string, throws
        // IOException, so a partial slot list is never returned.
        val values = response.optJSONArray("slots") ?: throw IOException(
            "The available appointment times could not be confirmed."
        )
        val slots = (0 until values.length()).map { index ->
            values[index] as? String ?: throw IOException(
                "The available appointment times could not be confirmed."
            )
        }
        // Each guidance entry must have date, age, service_id and restriction; if one is missing,
        // getString or getInt throws JSONException out of availability. Entries that are not
        // objects are dropped by objects().
        val guidance = (response.optJSONArray("age_guidance") ?: JSONArray()).objects().map {
            AgeGuidance(
                date = LocalDate.parse(it.getString("date")),
                age = it.getInt("age"),
                serviceId = it.getLong("service_id"),
                staffId = it.optLong("staff_id"),
                restriction = it.getString("restriction"),
                periods = (it.optJSONArray("periods") ?: JSONArray()).objects().map { period ->
                    AgeHours(period.getString("start"), period.getString("end"))
                },
                participantIndex = if (it.has("participant_index") && !it.isNull("participant_index")) {
                    // participant_index is kept only when the key exists and is not JSON null;
                    // otherwise it is null.
                    it.getInt("participant_index")
                } else null,
                appointmentId = it.optLong("appointment_id").takeIf { id -> id > 0 }
            )
        }
        // optLong yields 0 when staff_id is missing, and takeIf maps that 0 to null.
        val alternatives = (response.optJSONArray("alternatives") ?: JSONArray()).objects().map {
            SuggestedAppointmentTime(
                date = LocalDate.parse(it.getString("date")),
                time = it.getString("time"),
                staffId = it.optLong("staff_id").takeIf { id -> id > 0 }
            )
        }
        // alternative_search is optional. When it is absent, nextFrom and throughDate are null;
        // otherwise the raw strings are passed through parseDateOfBirth.
        val search = response.optJSONObject("alternative_search")
        return AppointmentAvailability(
            slots = slots,
            guidance = guidance,
            alternatives = alternatives,
            nextFrom = search?.optString("next_from")?.let(::parseDateOfBirth),
            throughDate = search?.optString("through_date")?.let(::parseDateOfBirth)
        )
    }

    fun book(body: JSONObject): JSONObject = request("POST", "appointments", body)

    fun preferences(body: JSONObject): JSONObject = request("PATCH", "customer/preferences", body)

    // Sent as PATCH, so request turns it into a POST with the method override header.
    fun status(id: Long, status: String): JSONObject =
        request("PATCH", "appointments/$id/status", JSONObject().put("status", status))

    fun logout(): JSONObject = request("DELETE", "token")

    // Fetches a server-relative image. The path must start with exactly one slash and contain
    // neither a backslash nor "..", or IllegalArgumentException is thrown before any connection is
    // made. Unlike request, a missing token does not fail here: the request simply goes out
    // without an Authorization header.
    fun image(path: String, authenticated: Boolean): ByteArray {
        require(path.startsWith('/') && !path.startsWith("//") && !path.contains('\\') && !path.contains(".."))
        val connection = (URI("$server$path").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = false
            if (authenticated) token()?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            // A non-2xx code, redirects included, throws IOException without reading the body.
            if (connection.responseCode !in 200..299) throw IOException("Image is unavailable.")
            // Parameters after ';' are dropped, so "image/jpeg; q=1" is compared as "image/jpeg".
            // Any other type, or a missing header, fails the require below.
            val contentType = connection.contentType.orEmpty().substringBefore(';')
            require(contentType in setOf("image/png", "image/jpeg", "image/webp"))
            // A body over 5 MiB makes readBounded throw IllegalArgumentException.
            return connection.inputStream.use { it.readBounded(5 * 1024 * 1024) }
        } finally {
            connection.disconnect()
        }
    }

    // Uploads one avatar as a single-part multipart body written by hand. The bytes must number
    // between 1 and 5 MiB, and the MIME type must be PNG, JPEG or WebP. A missing token throws
    // ApiFailure 401 before anything is sent.
    fun uploadAvatar(bytes: ByteArray, mime: String): JSONObject {
        require(bytes.size in 1..5 * 1024 * 1024 && mime in setOf("image/png", "image/jpeg", "image/webp"))
        // A random UUID keeps the boundary from plausibly occurring inside the image bytes.
        val boundary = "sgf-${UUID.randomUUID()}"
        // The extension only names the file part. Unlisted types were already rejected above, so
        // the else branch covers image/jpeg.
        val extension = when (mime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val connection = (URI("$server/api/mobile/customer/avatar").toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-Locale", locale())
            setRequestProperty("Authorization", "Bearer ${token() ?: throw ApiFailure(401, "Sign in to continue.")}")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try {
            // The layout is: opening boundary, the part's disposition and type headers, a blank
            // line, the raw bytes, CRLF, then the closing boundary ending in "--".
            connection.outputStream.use { output ->
                output.write(
                    ("--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.$extension\"\r\n" +
                        "Content-Type: $mime\r\n\r\n").encodeToByteArray()
                )
                output.write(bytes)
                output.write("\r\n--$boundary--\r\n".encodeToByteArray())
            }
            // The error stream is null when an error has no body; that case reads as an empty object.
            val text = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBounded(1024 * 1024).decodeToString() } ?: "{}"
            // Unlike request, a body that is not JSON is not caught here, so JSONException
            // propagates even after a successful upload.
            val json = JSONObject(text)
            if (connection.responseCode !in 200..299) {
                // The message is an empty string when the server sent none, because optString
                // defaults to "".
                throw ApiFailure(connection.responseCode, json.optString("message"))
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    // Downloads invoice PDF bytes for a positive id. In order, it checks the status code, the
    // content type, a 20 MiB size limit and the PDF signature, and each check throws on failure.
    fun invoice(id: Long): ByteArray {
        require(id > 0)
        val connection = (URI("$server/api/mobile/invoices/$id/pdf").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/pdf")
            setRequestProperty("X-App-Locale", locale())
            setRequestProperty("Authorization", "Bearer ${token() ?: throw ApiFailure(401, "Sign in to continue.") }")
        }
        try {
            if (connection.responseCode !in 200..299) {
                throw ApiFailure(connection.responseCode, "The invoice could not be retrieved.")
            }
            // A prefix check, so a value like "application/pdf; charset=binary" is accepted.
            require(connection.contentType.orEmpty().startsWith("application/pdf"))
            val bytes = connection.inputStream.use { it.readBounded(20 * 1024 * 1024) }
            // The payload must start with the PDF signature.
            require(bytes.size >= 5 && bytes.copyOfRange(0, 5).decodeToString() == "%PDF-")
            return bytes
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Reads to end of stream and throws IllegalArgumentException as soon as the total would pass
 * limit; exactly limit bytes are allowed. With limit 10, reads of 8 then 4 bytes give 12 and
 * throw. It does not close the stream; callers wrap it in use.
 */
internal fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = this.read(buffer)
        if (read < 0) return output.toByteArray()
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
}

/**
 * Missing fields default to value 0, unit "" and no channels. Duplicate channels collapse into the
 * set.
 */
internal fun parseReminderDrafts(rows: JSONArray): List<ReminderDraft> = rows.objects().map { row ->
    ReminderDraft(
        value = row.optInt("value"),
        unit = row.optString("unit"),
        channels = (row.optJSONArray("channels") ?: JSONArray()).strings().toSet()
    )
}

/**
 * The modern list wins whenever it is non-null, even when empty. Otherwise each legacy value is
 * treated as minutes after dropping non-positive values and repeats. For example, [30, 0, 30,
 * 1440] becomes two rules, 30 and 1440 minutes, each with the same channels.
 */
internal fun editableReminderRules(
    modern: List<ReminderDraft>?,
    legacy: List<Int>,
    channels: Set<String>
): List<ReminderDraft> = modern ?: legacy.filter { it > 0 }.distinct().map { minutes ->
    ReminderDraft(minutes, "minutes", channels)
}

/**
 * reminder_rules counts as modern only when the key exists and is not JSON null. Otherwise
 * reminder_minutes entries are parsed as integers and unparseable ones are dropped. Channels come
 * from the row, then from the user, and finally default to just "email".
 */
private fun JSONObject.appointmentReminders(user: JSONObject): List<ReminderDraft> = editableReminderRules(
    modern = if (has("reminder_rules") && !isNull("reminder_rules"))
        (optJSONArray("reminder_rules") ?: JSONArray()).let(::parseReminderDrafts) else null,
    legacy = (optJSONArray("reminder_minutes") ?: JSONArray()).strings().mapNotNull(String::toIntOrNull),
    channels = (optJSONArray("notification_channels") ?: user.optJSONArray("notification_channels")
        ?: JSONArray().put("email")).strings().toSet()
)

/**
 * Elements that are not objects are dropped, so positions in the result may not match those in the
 * source array.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * optString stringifies values that are not strings, so a number 15 becomes "15". This is why
 * numeric id lists are read via strings() and then toLongOrNull.
 */
internal fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }

/**
 * Builds a Portal from loosely shaped JSON. Missing sections become empty objects or arrays, and
 * most fields fall back to defaults. Appointment rows that fail to parse are skipped. In the other
 * lists, ids are read with getLong, so an entry without its id throws out of parsePortal.
 */
internal fun parsePortal(json: JSONObject): Portal {
    val business = json.optJSONObject("business") ?: JSONObject()
    val branding = business.optJSONObject("branding") ?: JSONObject()
    val user = json.optJSONObject("user") ?: JSONObject()

    return Portal(
        name = business.optString("name"),
        color = branding.optString("primary_color", "#283A29"),
        currency = business.optString("currency"),
        userId = user.optLong("id"),
        userName = user.optString("name"),
        role = user.optString("role", "customer"),
        branches = (json.optJSONArray("branches") ?: JSONArray()).objects().map {
            // Branch timezone defaults to "UTC" when absent.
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
                showPrice = servicePriceVisibility(it.opt("show_price"))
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
                // ZoneId.of is called only to validate the timezone and its result is discarded.
                // An unknown zone throws, and the catch below drops the row.
                ZoneId.of((row.optJSONObject("branch") ?: JSONObject()).optString("timezone", "UTC"))
                Appointment(
                    id = row.getLong("id"),
                    service = row.optJSONObject("service")?.let { it.optString("display_name").ifBlank { it.optString("name") } }.orEmpty(),
                    customer = row.optJSONObject("customer")?.optString("name") ?: row.optString("customer_name"),
                    staff = row.optJSONObject("staff")?.optString("name").orEmpty(),
                    branch = row.optJSONObject("branch")?.optString("name").orEmpty(),
                    address = row.optJSONObject("branch")?.optString("address").orEmpty(),
                    timezone = row.optJSONObject("branch")?.optString("timezone", "UTC") ?: "UTC",
                    startsAt = runCatching { Instant.parse(row.getString("starts_at")) }.getOrNull() ?: return@mapNotNull null,
                    endsAt = runCatching { Instant.parse(row.getString("ends_at")) }.getOrNull() ?: return@mapNotNull null,
                    status = row.optString("status"),
                    groupId = row.optLong("group_id").takeIf { it > 0 },
                    resources = (row.optJSONArray("resources") ?: JSONArray()).objects().map { resource ->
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
                    recipientType = row.optString("payment_recipient", "barbershop"),
                    createdBy = row.optLong("created_by")
                )
            } catch (e: Exception) {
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
            val snapshot = it.optJSONObject("plan_snapshot") ?: JSONObject()
            MembershipBenefit(
                id = it.getLong("id"),
                customerId = it.getLong("customer_id"),
                name = snapshot.optString("name", it.optJSONObject("plan")?.optString("name").orEmpty()),
                remaining = it.optInt("remaining_quantity"),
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
                quantity = it.optInt("included_quantity"),
                periodDays = it.optInt("period_days"),
                priceMinor = it.optLong("price_minor"),
                terms = it.optString("terms"),
                branchIds = (it.optJSONArray("branch_ids") ?: JSONArray()).strings().mapNotNullTo(mutableSetOf()) { value ->
                    value.toLongOrNull()
                },
                allowAutoRenew = it.optJSONObject("renewal_rules")?.optBoolean("allow_auto_renew", false) ?: false
            )
        },
        channels = (user.optJSONArray("notification_channels") ?: JSONArray().put("email")).strings().toSet(),
        notificationsEnabled = user.optBoolean("notifications_enabled", true),
        avatarPath = user.optString("avatar_path").takeIf { it != "null" }.orEmpty(),
        logoPath = branding.optString("logo_url").let { url ->
            if (url.startsWith('/')) url
            else branding.optString("logo_path").takeIf { it.startsWith("branding/") }
                ?.let { "/storage/$it" }.orEmpty()
        },
        phone = branding.optString("support_phone", branding.optString("phone")),
        contactEmail = branding.optString("support_email", branding.optString("email")),
        userEmail = user.optString("email"),
        theme = branding.optString("theme", "light"),
        font = branding.optString("font", "sans"),
        tagline = branding.optString("tagline").takeUnless { it.startsWith("{") || it == "null" }.orEmpty(),
        userPhone = user.optString("phone").takeIf { it != "null" }.orEmpty(),
        dateOfBirth = parseDateOfBirth(user.optString("date_of_birth")),
        userBranchId = user.optLong("branch_id").takeIf { it > 0 },
        profileTimezone = user.optString("profile_timezone").takeIf { it.isNotBlank() && it != "null" }
    )
}

/**
 * Both the appointment id and the confirmation's appointment_id must equal expectedId, or
 * IllegalArgumentException is thrown; a missing object throws JSONException. The appointment is
 * wrapped in a one-row payload so parsePortal's row parsing is reused, and single() throws if that
 * row was skipped as malformed. With no user object, reminder channels come from the row or
 * default to "email".
 */
internal fun parseAppointmentConfirmation(response: JSONObject, expectedId: Long): ConfirmationRow {
    val appointment = response.getJSONObject("appointment")
    val confirmation = response.getJSONObject("confirmation")
    require(
        appointment.getLong("id") == expectedId &&
            confirmation.getLong("appointment_id") == expectedId
    )
    val row = parsePortal(JSONObject().put("appointments", JSONArray().put(appointment)))
        .appointments.single()
    return ConfirmationRow(
        appointment = row,
        receipt = decodeConfirmationReceipt(
            (confirmation.jsonContractValue() as Map<*, *>),
            expectedId
        ),
        statusKnown = true
    )
}

/**
 * Recursively turns org.json values into Kotlin maps and lists, with JSON null becoming null. For
 * example, {"a":[1,null]} becomes mapOf("a" to listOf(1, null)).
 */
private fun Any?.jsonContractValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> keys().asSequence().associateWith { get(it).jsonContractValue() }
    is JSONArray -> (0 until length()).map { get(it).jsonContractValue() }
    else -> this
}
