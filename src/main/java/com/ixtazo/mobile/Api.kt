package com.ixtazo.mobile

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Locale and token are read on every request, so a new sign-in or language applies from the next
 * call without building a new Api.
 */
class Api(
    private val server: String,
    private val locale: () -> String = { "en" },
    private val token: () -> String?
) {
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
            // Redirects are not followed, so a 3xx lands in the error path and the bearer token is
            // never sent to another location.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-Locale", locale())
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (authenticated) {
                // A missing token fails before any request is sent.
                val value = token() ?: throw ApiFailure(401, "Sign in to continue.")
                setRequestProperty("Authorization", "Bearer $value")
            }
        }
        try {
            body?.let {
                connection.doOutput = true
                // The body is UTF-8, matching the charset in Content-Type.
                connection.outputStream.use { output -> output.write(it.toString().encodeToByteArray()) }
            }
            // The error stream can be null when there is no body; that case becomes an empty byte
            // array below.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val bytes = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before writing, so the buffer never grows past 8 MiB and
                    // reading stops at the first chunk that would cross it.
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
            // An unparseable or empty body becomes an empty object, so error responses still turn
            // into ApiFailure with the default message.
            val json = try {
                JSONObject(bytes.decodeToString())
            } catch (e: Exception) {
                JSONObject()
            }
            if (connection.responseCode !in 200..299) {
                throw ApiFailure(
                    connection.responseCode,
                    json.optString("message", "The server could not complete the request."),
                    json.optString("category"),
                    json.optString("title"),
                    json
                )
            }
            // Only 204 may carry no JSON; any other 2xx with an empty or unparseable body is an
            // IOException.
            if (json.length() == 0 && connection.responseCode != 204) {
                throw IOException("A valid application response was not returned.")
            }
            return json
        } finally {
            // Runs on every path, including thrown failures.
            connection.disconnect()
        }
    }

    // The model name is cut to 60 characters.
    fun login(email: String, password: String): JSONObject =
        request("POST", "token", JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_name", "Android ${Build.MODEL.take(60)}"), authenticated = false)

    fun bootstrap(): JSONObject = request("GET", "bootstrap")

    private fun availabilitySearch(
        alternativeFrom: LocalDate?,
        body: JSONObject
    ): JSONObject = body.also {
        // Adds the key to the same object it returns; LocalDate.toString gives ISO year-month-day.
        alternativeFrom?.let { date -> body.put("alternative_from", date.toString()) }
    }

    private fun availabilityParticipant(participant: TimeParticipant): JSONObject =
        JSONObject()
            .put("service_id", participant.serviceId)
            .put("staff_id", participant.staffId)
            .put("customer_date_of_birth", participant.dateOfBirth)
            .put("resource_ids", JSONArray(participant.resources.toList()))
            .apply {
                // The key is left out entirely when there is no customer.
                participant.customerId?.let { put("customer_id", it) }
            }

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
        // A missing slots array is a failure, while an empty array means no times.
        val values = response.optJSONArray("slots") ?: throw IOException(
            "The available appointment times could not be confirmed."
        )
        // One non-string entry rejects the whole response.
        val slots = (0 until values.length()).map { index ->
            values[index] as? String ?: throw IOException(
                "The available appointment times could not be confirmed."
            )
        }
        // Optional arrays default to empty; required fields inside an entry throw JSONException
        // when absent.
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
                    // Null when absent or JSON null, so index 0 stays distinct.
                    it.getInt("participant_index")
                } else null,
                appointmentId = it.optLong("appointment_id").takeIf { id -> id > 0 }
            )
        }
        val alternatives = (response.optJSONArray("alternatives") ?: JSONArray()).objects().map {
            SuggestedAppointmentTime(
                date = LocalDate.parse(it.getString("date")),
                scheduleStartTime = it.getString("time"),
                staffId = it.optLong("staff_id").takeIf { id -> id > 0 }
            )
        }
        val search = response.optJSONObject("alternative_search")
        return AppointmentAvailability(
            slotStartTimes = slots,
            ageGuidance = guidance,
            suggestions = alternatives,
            nextAlternativeFrom = search?.optString("next_from")?.let(::parseDateOfBirth),
            alternativesThrough = search?.optString("through_date")?.let(::parseDateOfBirth)
        )
    }

    fun book(body: JSONObject): JSONObject = request("POST", "appointments", body)

    fun preferences(body: JSONObject): JSONObject = request("PATCH", "customer/preferences", body)

    fun status(id: Long, status: String): JSONObject =
        request("PATCH", "appointments/$id/status", JSONObject().put("status", status))

    fun logout(): JSONObject = request("DELETE", "token")

    fun image(path: String, authenticated: Boolean): ByteArray {
        // Only a server-relative path is accepted: "//" would name another host, and backslashes
        // or ".." could leave the intended path.
        require(path.startsWith('/') && !path.startsWith("//") && !path.contains('\\') && !path.contains(".."))
        val connection = (URI("$server$path").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = false
            // Unlike request, a missing token sends the request without Authorization instead of
            // failing.
            if (authenticated) token()?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            if (connection.responseCode !in 200..299) throw IOException("Image is unavailable.")
            // Parameters after ';' are dropped, so "image/png; q=1" is compared as "image/png"; a
            // missing header becomes empty and is rejected.
            val contentType = connection.contentType.orEmpty().substringBefore(';')
            require(contentType in setOf("image/png", "image/jpeg", "image/webp"))
            return connection.inputStream.use { it.readBounded(5 * 1024 * 1024) }
        } finally {
            connection.disconnect()
        }
    }

    fun uploadAvatar(bytes: ByteArray, mime: String): JSONObject {
        // Accepts 1 byte up to 5,242,880 bytes.
        require(bytes.size in 1..5 * 1024 * 1024 && mime in setOf("image/png", "image/jpeg", "image/webp"))
        // A random boundary is very unlikely to occur inside the image bytes.
        val boundary = "sgf-${UUID.randomUUID()}"
        // Only jpeg remains after the check above.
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
            connection.outputStream.use { output ->
                output.write(
                    ("--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.$extension\"\r\n" +
                        "Content-Type: $mime\r\n\r\n").encodeToByteArray()
                )
                output.write(bytes)
                output.write("\r\n--$boundary--\r\n".encodeToByteArray())
            }
            val text = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                .use { it.readBounded(1024 * 1024).decodeToString() }
            // Unlike request, a body that is not JSON throws here even on success.
            val json = JSONObject(text)
            if (connection.responseCode !in 200..299) {
                throw ApiFailure(connection.responseCode, json.optString("message"))
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    fun invoice(id: Long): ByteArray {
        // Ids must be positive.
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
            // startsWith lets parameters follow the media type.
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
