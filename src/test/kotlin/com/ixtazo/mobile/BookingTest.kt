/*
 * Drives the booking tab against the stub from StubTest and checks the appointments the stub
 * stores. The cases are a customer booking for herself, a time search that moves to a suggested
 * alternative, staff booking a guest and then an existing customer, and a group booking. Dates are
 * chosen at least four days after today in one fixed zone, and slot times become instants in that
 * same zone so they match the stored start. The Recorder tests skip the UI: a PortalViewModel
 * talks to a local HttpServer that records every request body and answers from a reply map,
 * exposing the booking payload and how rejected times are handled. The last test checks the plain
 * rules that decide when a chosen time may be saved.
 */
package com.ixtazo.mobile

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookingTest : StubTest() {
    /**
     * Used both to pick dates and to turn slot strings into instants, so the expected and stored
     * start times agree.
     */
    private val belgrade = ZoneId.of("Europe/Belgrade")
    /**
     * Walks forward day by day from today plus four until fits accepts the day of week. If today
     * plus four is a Saturday, the weekday choice lands two days later, on Monday.
     */
    private fun day(fits: (DayOfWeek) -> Boolean) =
        generateSequence(LocalDate.now(belgrade).plusDays(4)) { it.plusDays(1) }.first { fits(it.dayOfWeek) }
    private val weekday = day { it < DayOfWeek.SATURDAY }
    /**
     * Parses time as HH:mm, for example "09:00", places it on this date in the zone, and converts
     * the result to an Instant for comparison with startsAt.
     */
    private fun LocalDate.at(time: String) = atTime(LocalTime.parse(time)).atZone(belgrade).toInstant()
    /**
     * Copies the list under the state's lock, so assertions work on a snapshot that later requests
     * cannot change.
     */
    private fun appointments() = synchronized(stub.state) { stub.state.appointments.toList() }

    /** The nodes that carry action for each node reading exactly text, in tree order. */
    private fun Screen.actionable(text: String, action: SemanticsPropertyKey<*>) =
        nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            .mapNotNull { node -> generateSequence(node) { it.parent }.firstOrNull { action in it.config } }

    /**
     * A control counts as enabled when the first clickable node labelled with the string lacks the
     * Disabled property; first() throws when no such node exists.
     */
    private fun Screen.enabled(id: Int) = SemanticsProperties.Disabled !in actionable(string(id), SemanticsActions.OnClick).first().config

    private fun Screen.pickFirstTime() {
        // Asks for times, waits until the app reports them revalidated, then clicks the first
        // confirmed slot by its text, so the booking uses a time the model has confirmed.
        click(string(R.string.find_times))
        waitFor(string(R.string.time_revalidated))
        click(activity.model().confirmedTimes!!.slots.first())
    }

    /** Opens the book tab and picks a service and a date. */
    private fun bookTab(service: String, date: LocalDate, screen: Screen = signedIn()) = screen.apply {
        click(string(R.string.book))
        click(service)
        // The ISO form of the date is typed straight into the selected-date field.
        type(string(R.string.selected_date), date.toString())
    }

    @Test
    fun customerBooksForHerself() = bookTab("Classic haircut", weekday).run {
        // Picks a staff member by label; the saved appointment must carry staff 3.
        click("Luka")
        // A birth date validDateOfBirth refuses books nothing.
        type(string(R.string.date_of_birth), "2990-01-01")
        // Both Find times and Confirm must be disabled while the refusal message shows.
        waitFor(string(R.string.date_of_birth_invalid))
        assertFalse(enabled(R.string.find_times) || enabled(R.string.confirm_booking))
        type(string(R.string.date_of_birth), "1990-04-12")
        // Toggles an add-on, the membership, the SMS channel and a new reminder, in that order;
        // the later checks expect resource 1, membership 1 and sms among the channels.
        listOf("Hot towel steamer", "Monthly trims", string(R.string.sms), string(R.string.add_reminder)).forEach { click(it) }
        // The 2 is typed before the unit switches, and the saved reminder is 2 hours, so the
        // switch keeps the value.
        type(string(R.string.minutes), "2")
        click(string(R.string.hours))
        // With this option on, a calendar insert intent must be started after the save, as the
        // last assertion checks.
        click(string(R.string.add_calendar_after_booking))
        pickFirstTime()
        // Read before confirming, so the stored start can be compared with this slot on the chosen
        // day.
        val slot = activity.model().confirmedTimes!!.slots.first()
        click(string(R.string.confirm_booking))
        waitFor(string(R.string.appointment_saved))
        val booked = appointments().last()
        // Customer 2 is the signed-in customer, service 1 the chosen service, staff 3 the chosen
        // staff and membership 1 the selected membership.
        assertEquals(listOf(2L, 1L, 3L, 1L), listOf(booked.customerId, booked.serviceId, booked.staffId, booked.membershipId))
        assertEquals(weekday.at(slot), booked.startsAt)
        assertEquals(setOf(1L), booked.resources.keys)
        assertEquals(listOf(2 to "hours"), booked.reminders.map { it.value to it.unit })
        assertTrue("sms" in booked.channels)
        // The model keeps the created appointment, and its id matches the stub's newest row.
        assertEquals(booked.id, activity.model().createdAppointment?.id)
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).nextStartedActivity?.action)
    }

    @Test
    fun findTimesStepsOnAndTakesAnAlternative() = bookTab("Classic haircut", day { it == DayOfWeek.SUNDAY }).run {
        val model = activity.model()
        click(string(R.string.find_times))
        waitFor(string(R.string.no_permitted_times))
        // nextFrom is where a continued search resumes; after continuing, the first alternative
        // must fall on or after that date.
        val nextFrom = model.confirmedTimes!!.availability.nextFrom!!
        click(string(R.string.continue_time_search))
        waitUntil { model.confirmedTimes?.availability?.let { it.alternatives.first().date >= nextFrom } == true }
        val alternative = model.confirmedTimes!!.availability.alternatives.first()
        // The suggestion button's label is the suggested_time string filled with the alternative's
        // date and time.
        click(string(R.string.suggested_time, alternative.date.toString(), alternative.time))
        // The date moves to the alternative and its time is chosen once the stub confirms it.
        waitUntil { enabled(R.string.confirm_booking) }
        // The selected date now shows the alternative's date.
        assertTrue(has(alternative.date.toString()))
        click(string(R.string.confirm_booking))
        waitFor(string(R.string.appointment_saved))
        // The booking lands at the alternative's time on its date, not on the Sunday first chosen.
        assertEquals(alternative.date.at(alternative.time), appointments().last().startsAt)
    }

    @Test
    fun staffBooksForAGuestAndForACustomer() = bookTab("Beard trim", weekday, signedIn("mila@northside.example", "staff-pass-1")).run {
        type(string(R.string.customer_name), "Iva Gost")
        type(string(R.string.customer_email), "iva@example.com")
        type(string(R.string.phone_number), "+381 60 555 0101")
        // The consent is ticked, and the guest booking must then carry at least one channel.
        click(string(R.string.guest_notification_consent))
        pickFirstTime()
        click(string(R.string.confirm_booking))
        waitFor(string(R.string.appointment_saved))
        val guest = appointments().last()
        // A guest booking has no customer id and stores the typed name, email and phone.
        assertEquals(listOf(null, "Iva Gost", "iva@example.com", "+381 60 555 0101"), listOf(guest.customerId, guest.customerName, guest.customerEmail, guest.customerPhone))
        assertTrue(guest.channels.isNotEmpty())
        // Choosing an existing customer fills that customer's birth date into the form.
        click("Marko")
        assertTrue(has("1985-09-30"))
        pickFirstTime()
        click(string(R.string.confirm_booking))
        // Waits on the stub's row count and an idle model rather than on the saved notice, which
        // the guest booking already put on screen and which was never dismissed.
        waitUntil { appointments().size == 8 && !activity.model().busy }
        // The second booking belongs to customer 5, the customer picked.
        assertEquals(5L, appointments().last().customerId)
    }

    @Test
    fun customerBooksAGroup() = bookTab("Classic haircut", weekday).run {
        // Group mode adds a group name and participant fields below the booker's own fields.
        click(string(R.string.group_booking))
        type(string(R.string.group_name), "Cousins")
        click(string(R.string.add_participant))
        type(string(R.string.customer_name), "Vuk Kovač")
        type(string(R.string.customer_email), "vuk@example.com")
        // The guest's date of birth is the last field so labelled, below the booker's.
        actionable(string(R.string.date_of_birth), SemanticsActions.SetText).last().config[SemanticsActions.SetText].action!!(AnnotatedString("2012-03-04"))
        pickFirstTime()
        click(string(R.string.confirm_group))
        waitFor(string(R.string.group_saved))
        // The group is the newest one in the stub. Its appointments, in stored order, list the
        // booker first as customer 2 and then the guest with no customer id.
        val group = synchronized(stub.state) { stub.state.groups.last() }
        val members = appointments().filter { it.groupId == group.id }
        assertEquals("Cousins", group.name)
        assertEquals(listOf(2L, null), members.map { it.customerId })
        // The guest keeps the typed name and the birth date set through the text action.
        assertEquals(listOf<Any>("Vuk Kovač", LocalDate.of(2012, 3, 4)), listOf(members[1].customerName, members[1].customerDob))
    }

    /** A plain HTTP stand-in that records each request body and answers from replies (path → status and JSON). */
    private class Recorder(val replies: MutableMap<String, Pair<Int, String>>) {
        /**
         * Every request appends its body parsed as JSON, and an empty body is recorded as an empty
         * object. The list is guarded by its own lock because handlers run on the server's thread.
         */
        val bodies = mutableListOf<JSONObject>()
        /**
         * Port 0 lets the system choose a free port, which model reads back from the bound
         * address.
         */
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                synchronized(bodies) { bodies += JSONObject(exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" }) }
                // Replies are keyed by the path after /api/mobile/, so /api/mobile/appointments
                // looks up appointments; any other path gets 404 with an empty object.
                val (status, json) = replies[exchange.requestURI.path.removePrefix("/api/mobile/")] ?: (404 to "{}")
                exchange.sendResponseHeaders(status, json.length.toLong())
                exchange.responseBody.use { it.write(json.toByteArray()) }
            }
            start()
        }

        /**
         * Builds a view model that talks to this server with a saved token and the given portal,
         * so calls run as that user without signing in.
         */
        fun model(portal: Portal) = PortalViewModel(RuntimeEnvironment.getApplication()).apply {
            server = "http://127.0.0.1:${http.address.port}"
            session.saveToken("token")
            this.portal = portal
        }

        /**
         * Stops the server at once, with no grace delay.
         */
        fun stop() = http.stop(0)
    }

    /**
     * A fixed date keeps payloads and queries independent of today.
     */
    private val date = LocalDate.of(2030, 1, 7)

    @Test
    fun bookingPayloadForEachKind() {
        // Every booking here gets 422, so bookAppointment fails. runCatching ignores the failure,
        // because only the recorded request body matters.
        val recorder = Recorder(mutableMapOf("appointments" to (422 to "{}")))
        fun payload(portal: Portal, customerId: Long? = null, guests: List<GroupParticipantDraft> = emptyList()): JSONObject {
            runCatching {
                runBlocking {
                    recorder.model(portal).bookAppointment(
                        1, 1, 3, date, "09:00", "1990-04-12", setOf("email"), emptyList(), setOf(1L), customerId, "+381 60 1", true,
                        listOf(ReminderDraft(2, "hours", setOf("email"))), "Iva", "iva@example.com", null, guests, "Cousins",
                    )
                }
            }
            // The last body is the booking just sent, since each request appends to bodies.
            return recorder.bodies.last()
        }
        // opt gives null for a missing key and JSONObject.NULL for an explicit null, which keeps
        // absent fields apart from null-valued ones.
        fun JSONObject.values(vararg keys: String) = keys.map(::opt)
        val person = arrayOf("customer_name", "customer_email", "customer_phone", "guest_notifications_enabled", "customer_id")
        // A manager with user id 1 serves as the staff booker in these payloads.
        val staff = Portal(userId = 1, role = "manager")
        // A customer books as herself; staff book a new guest with phone and consent, or a customer by id.
        assertEquals(listOf(null, null, null, null, null), payload(Portal(userId = 2)).values(*person))
        assertEquals(listOf("Iva", "iva@example.com", "+381 60 1", true, null), payload(staff).values(*person))
        assertEquals(listOf("Iva", "iva@example.com", null, null, 5), payload(staff, customerId = 5).values(*person))
        // A group repeats the booker first, by her own id; a guest with no membership carries an explicit null.
        val group = payload(Portal(userId = 2), guests = listOf(GroupParticipantDraft(1, name = "Vuk", serviceId = 1, staffId = 7)))
        // The first two participants are the booker and the guest.
        val (booker, guest) = (0..1).map(group.getJSONArray("participants")::getJSONObject)
        // The booker is sent by customer id 2, with no name.
        assertEquals(listOf("Cousins", 2, null), listOf(group.opt("group_name"), booker.opt("customer_id"), booker.opt("customer_name")))
        // Staff 7 comes from the draft, notifications are off for the guest, and membership_id is
        // present with JSON null rather than left out.
        assertEquals(listOf("Vuk", 7, false, JSONObject.NULL), guest.values("customer_name", "staff_id", "guest_notifications_enabled", "membership_id"))
        recorder.stop()
    }

    @Test
    fun aRejectedTimeReloadsTheTimesOnlyWhenTheServerAsks() {
        // The availability reply lists 10:00 before 09:30, so the sorted result below shows that
        // reloaded slots are reordered.
        val recorder = Recorder(mutableMapOf("availability" to (200 to """{"slots":["10:00","09:30"]}""")))
        val model = recorder.model(Portal(userId = 2))
        val query = AppointmentTimeQuery.Single(1, date, TimeParticipant(1, 3, ""))
        // Sets the booking reply, starts book, pumps the main looper until busy clears, and
        // returns the times the model now holds for the query.
        fun bookAnswered(status: Int, refresh: Boolean): List<String> {
            recorder.replies["appointments"] = status to JSONObject().put("message", "Taken.").put("refresh_availability", refresh).toString()
            model.book(1, 1, 3, date, "09:00", "", setOf("email"), emptyList(), "", "", null, null, "", emptyList(), timeQuery = query)
            // Robolectric runs tasks posted to the main looper only when it is idled; the sleep
            // gives the request thread time between passes.
            while (model.busy) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            return model.timesFor(query)
        }
        // A 422 with refresh_availability true reloads the times, sorted to 09:30 and 10:00, and
        // the feedback title asks the user to check entries.
        assertEquals(listOf("09:30", "10:00"), bookAnswered(422, true))
        assertEquals(R.string.check_entries, model.feedback?.title)
        // A 422 without the flag leaves no times for the query, so the earlier list is not kept.
        assertEquals(emptyList<String>(), bookAnswered(422, false))
        // A 409 leaves no times even with the flag set: here the reload follows the flag only on
        // 422.
        assertEquals(emptyList<String>(), bookAnswered(409, true))
        // None of the rejected bookings leaves a created appointment.
        assertNull(model.createdAppointment)
        recorder.stop()
    }

    @Test
    fun confirmedTimesDecideWhatCanBeSaved() {
        // An owner is a server plus a user id; the confirmed times are bound to one owner and one
        // query.
        val owner = PreferenceAccount("https://a.example", 2)
        val query = AppointmentTimeQuery.Single(1, date, TimeParticipant(1, 0, ""))
        val confirmed = ConfirmedAppointmentTimes(AppointmentTimeRequest(owner, query, 1), listOf("09:00"))
        // With the first flag off, nothing else is needed. With it on, saving needs confirmed
        // times for the same owner and query that include the chosen time, so 10:00, user 3, the
        // next day or no confirmation each fail.
        assertTrue(appointmentScheduleCanSave(false, null, owner, query, null))
        assertTrue(appointmentScheduleCanSave(true, confirmed, owner, query, "09:00"))
        assertFalse(appointmentScheduleCanSave(true, confirmed, owner, query, "10:00"))
        assertFalse(appointmentScheduleCanSave(true, confirmed, owner.copy(userId = 3), query, "09:00"))
        assertFalse(appointmentScheduleCanSave(true, confirmed, owner, query.onDate(date.plusDays(1)), "09:00"))
        assertFalse(appointmentScheduleCanSave(true, null, owner, query, "09:00"))
        // confirmedSuggestedTime returns the suggestion's time only when its account, date and
        // time match the confirmed set: 09:00 passes, while 10:00, the next day or another server
        // each give null.
        fun suggested(time: String, on: LocalDate = date, by: PreferenceAccount = owner) =
            confirmedSuggestedTime(PendingAppointmentSuggestion(by, query, SuggestedAppointmentTime(on, time)), confirmed, owner, query)
        assertEquals(listOf("09:00", null, null, null), listOf(suggested("09:00"), suggested("10:00"), suggested("09:00", on = date.plusDays(1)), suggested("09:00", by = owner.copy(server = "https://b.example"))))
        // Only zero-padded 24-hour times pass.
        assertEquals(listOf(true, true, false, false, false, false), listOf("09:05", "23:59", "9:05", "24:00", "12:60", "09:05:00").map(::validAppointmentTime))
    }
}
