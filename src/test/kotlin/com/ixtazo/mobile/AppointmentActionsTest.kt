/*
 * Robolectric tests of the actions on an appointment, run against the stub server: edit, cancel,
 * reminders, confirmation receipts, and group reschedule, cancel and participant management. They
 * are followed by direct checks of receipt decoding, time-request ordering, reminder rules, group
 * rights and birth-date rules. Each screen test first moves seeded appointments onto a future
 * weekday through move, so their times do not depend on the current date, then opens that day with
 * openDay. Every read or change of stub.state happens under its lock, and move calls appointment
 * inside that lock, which works because JVM monitors are reentrant.
 */
package com.ixtazo.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixtazo.stub.Confirmation
import com.ixtazo.stub.Message
import com.ixtazo.stub.PushDevice
import com.ixtazo.stub.hex
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppointmentActionsTest : StubTest() {
    private val zone = ZoneId.of("Europe/Belgrade")
    // A working day in Belgrade, after the seeded appointments.
    private val day = generateSequence(LocalDate.now(zone).plusDays(4)) { it.plusDays(1) }.first { it.dayOfWeek.value <= 5 }

    private fun appointment(id: Long) = synchronized(stub.state) { stub.state.appointments.first { it.id == id } }

    /** Moves seeded appointment id to time on day, with another barber if given. */
    private fun move(id: Long, time: String, staff: Long? = null) = synchronized(stub.state) {
        appointment(id).apply {
            // Keeps the appointment's length, so a 30-minute slot moved to 10:00 ends at 10:30.
            val length = Duration.between(startsAt, endsAt)
            startsAt = day.atTime(LocalTime.parse(time)).atZone(zone).toInstant()
            endsAt = startsAt.plus(length)
            staff?.let { staffId = it }
            // A new version from the shared counter lets the app's sync notice the move.
            version = ++stub.state.version
        }
    }

    /** Ana, signed in, with day open in the agenda; the group (4, 5) is moved to day at 16:00. */
    private fun ana(): Screen {
        move(1, "10:00")
        // Both group appointments share 16:00, so the group shows up on day.
        move(4, "16:00")
        move(5, "16:00")
        return signedIn().apply { openDay(day) }
    }

    /** Taps the last clickable holding exactly text, which is the one in the dialog on top. */
    private fun Screen.tapLast(text: String) {
        waitFor(text)
        // Only an exact entry in a node's Text list matches. mapNotNull drops matches with no
        // clickable ancestor, and last() throws if none remain.
        nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            .mapNotNull { node -> generateSequence(node) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.OnClick) } }
            .last().config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun Screen.pick(time: String) {
        // Waits until the app is idle, so find-times is not pressed while another request is still
        // running.
        waitUntil { !activity.model().busy }
        click(string(R.string.find_times))
        click(time)
    }

    @Test
    fun editSavesANewTimeAndNotesOrOffersFreshTimesWhenTheTimeWasTaken() {
        val screen = ana()
        screen.click(screen.string(R.string.edit_appointment))
        screen.pick("11:00")
        // After 11:00 is picked, another appointment takes that time with staff 1, so the save
        // must fail as a conflict.
        move(2, "11:00", staff = 1)
        screen.type(screen.string(R.string.notes), "Short on the sides")
        screen.click(screen.string(R.string.save_changes))
        screen.waitFor("That time is no longer available. Choose another time.")
        // The fresh offer must include 11:30 and leave out the taken 11:00.
        screen.waitUntil { screen.has("11:30") && !screen.has("11:00") }
        screen.click("11:30")
        screen.click(screen.string(R.string.save_changes))
        screen.waitFor(screen.string(R.string.notification_delivery_notice))
        assertEquals(day.atTime(11, 30).atZone(zone).toInstant(), appointment(1).startsAt)
        assertEquals("Short on the sides", appointment(1).notes)
    }

    @Test
    fun cancelAppointmentAsksFirst() {
        val screen = ana()
        screen.click(screen.string(R.string.cancel_appointment))
        screen.click(screen.string(R.string.confirm_cancellation))
        screen.waitFor(screen.string(R.string.status_cancelled))
        assertEquals("cancelled", appointment(1).status)
    }

    @Test
    fun remindersArePreviewedCheckedAndSaved() {
        val screen = ana()
        screen.click(screen.string(R.string.reminder_schedule))
        screen.waitFor(screen.string(R.string.reminder_scheduled_at))
        screen.click(screen.string(R.string.add_reminder))
        // 90000 hours is over the reminder limit. 240 hours is previewed as 240 × 60 = 14400
        // minutes.
        screen.type(screen.string(R.string.hours), "90000")
        screen.waitFor(screen.string(R.string.reminder_value_limit))
        screen.type(screen.string(R.string.hours), "240")
        screen.waitFor("14400 minutes before · ${screen.string(R.string.reminder_skip_late)}")
        screen.click(screen.string(R.string.remove))
        screen.click(screen.string(R.string.save_reminders))
        // After the removal, exactly one rule is saved: 240 hours, on email and push.
        screen.waitUntil { appointment(1).reminders.map { it.value to it.unit } == listOf(240 to "hours") }
        assertEquals(setOf("email", "push"), appointment(1).reminders.single().channels.toSet())
    }

    @Test
    fun confirmationDetailsRefreshAndRetryAFailedChannel() {
        val screen = ana()
        synchronized(stub.state) {
            // Appointment 1 gets a confirmation in which the push message is shown as failed.
            stub.state.confirmations[1L] = Confirmation(1, hex(32), hex(32), mutableListOf(Message("email", Instant.now(), false), Message("push", Instant.now(), true)))
        }
        screen.click(screen.string(R.string.confirmation_details))
        screen.waitFor("Push · ${screen.string(R.string.notification_failed)}")
        // Registers a push device with the stub before the retry.
        synchronized(stub.state) { stub.state.pushDevices += PushDevice(1, 2, "device-token", "Phone") }
        screen.waitUntil { !screen.activity.model().confirmationBusy }
        screen.click(screen.string(R.string.retry_failed_channel, "Push"))
        screen.waitFor("Push · ${screen.string(R.string.notification_pending)}")
        Thread.sleep(4000)
        screen.waitUntil { !screen.activity.model().confirmationBusy }
        screen.click(screen.string(R.string.refresh_notification_status))
        // Both channels must end up delivered.
        screen.waitUntil { screen.texts().count { it.endsWith("· ${screen.string(R.string.notification_delivered)}") } == 2 }
    }

    @Test
    fun rescheduleGroupMovesEveryParticipant() {
        val screen = ana()
        screen.click(screen.string(R.string.reschedule_group))
        screen.pick("12:00")
        // The same text is on the button and in the dialog, and tapLast taps the dialog's copy.
        screen.tapLast(screen.string(R.string.reschedule_group))
        screen.waitUntil { listOf(4L, 5L).all { appointment(it).startsAt == day.atTime(12, 0).atZone(zone).toInstant() } }
    }

    @Test
    fun cancelGroupCancelsEveryParticipant() {
        val screen = ana()
        screen.click(screen.string(R.string.cancel_group))
        screen.waitFor(screen.string(R.string.group_cancel_body))
        screen.click(screen.string(R.string.confirm_cancellation))
        screen.waitUntil { appointment(4).status == "cancelled" && appointment(5).status == "cancelled" }
    }

    @Test
    fun manageParticipantsCancelsOneAndAddsAnother() {
        val screen = ana()
        screen.click(screen.string(R.string.manage_group_participants))
        screen.waitFor("Petar Kovač")
        // Of the cancel buttons, the last one is expected to cancel appointment 5.
        screen.tapLast(screen.string(R.string.cancel_participant))
        screen.click(screen.string(R.string.confirm_cancellation))
        screen.waitUntil { appointment(5).status == "cancelled" }
        screen.type(screen.string(R.string.customer_name), "Mia Kovač")
        screen.type(screen.string(R.string.customer_email), "mia@example.com")
        screen.click("Classic haircut")
        screen.pick("16:00")
        screen.click(screen.string(R.string.add_participant))
        // The new participant must join group 1 on the server, not only appear on the screen.
        screen.waitUntil { synchronized(stub.state) { stub.state.appointments.any { it.groupId == 1L && it.customerName == "Mia Kovač" } } }
        screen.waitFor("Mia Kovač · Classic haircut")
    }

    @Test
    fun receiptsDecodeOnlyConsistentChannelsAndOfferRetryForFailures() {
        val proof = "a".repeat(64)
        val states = listOf("pending", "sending", "accepted", "delivered", "failed", "unknown", "skipped")
        // Builds one raw channel whose failed and delivered counts are given; every other state
        // counts 0.
        fun channel(name: String, status: String, failed: Int, delivered: Int) = mapOf(
            "channel" to name, "status" to status, "retryable_count" to failed, "retryable" to (failed > 0),
            "counts" to states.associateWith { mapOf("failed" to failed, "delivered" to delivered)[it] ?: 0 },
        )
        fun raw(vararg channels: Map<String, Any>, proof: String? = "a".repeat(64)) =
            mapOf("appointment_id" to 7, "confirmation_id" to proof, "retry_token" to proof, "channels" to channels.toList(), "refresh_after_seconds" to 120)
        val receipt = decodeConfirmationReceipt(raw(channel("email", "delivered", 0, 1), channel("sms", "partial", 1, 1), channel("push", "failed", 2, 0)), 7)
        // A refresh_after_seconds of 120 from the server decodes as 30.
        assertEquals(30, receipt.refreshAfterSeconds)
        // sms (partial, 1 failed) and push (2 failed) can be retried; email, with none failed,
        // cannot. Without a retry token, no channel can be retried.
        assertEquals(listOf("sms", "push"), receipt.retryChannels())
        assertEquals(emptyList<String>(), receipt.copy(retryToken = null).retryChannels())
        assertEquals(proof, receipt.confirmationId)
        assertThrows(IllegalArgumentException::class.java) { decodeConfirmationReceipt(raw(), 8) }
        // A "failed" status with 0 failed and 1 delivered is inconsistent and throws.
        assertThrows(IllegalArgumentException::class.java) { decodeConfirmationReceipt(raw(channel("email", "failed", 0, 1)), 7) }
        // A failing channel with a null confirmation id and retry token throws.
        assertThrows(IllegalArgumentException::class.java) { decodeConfirmationReceipt(raw(channel("push", "failed", 2, 0), proof = null), 7) }
    }

    @Test
    fun timeRequestsCommitOnlyTheNewestValidResultOfTheSameOwner() {
        val requests = AppointmentTimeRequests()
        val ana = PreferenceAccount("https://a", 2)
        val query = AppointmentTimeQuery.GroupMove(1, LocalDate.of(2025, 6, 10))
        val older = requests.begin(ana, query)
        val current = requests.begin(ana, query)
        var committed: ConfirmedAppointmentTimes? = null
        // A newer begin refuses the older ticket, and a different user id is refused even on the
        // current ticket.
        assertFalse(requests.commit(older, ana, listOf("09:00")) { committed = it })
        assertFalse(requests.commit(current, ana.copy(userId = 3), listOf("09:00")) { committed = it })
        assertTrue(requests.commit(current, ana, listOf("10:30", "09:00", "10:30")) { committed = it })
        // Slots come back sorted and de-duplicated: 10:30, 09:00, 10:30 becomes 09:00, 10:30.
        assertEquals(listOf("09:00", "10:30"), committed!!.slots)
        // "9:00" is not a two-digit hour, so it throws.
        assertThrows(IllegalArgumentException::class.java) { requests.commit(current, ana, listOf("9:00")) {} }
        val sameDay = AppointmentAvailability(emptyList(), alternatives = listOf(SuggestedAppointmentTime(query.date, "10:00")))
        // For a group move, an alternative on the query's own date throws.
        assertThrows(IllegalArgumentException::class.java) { requests.commit(current, ana, sameDay) {} }
        requests.invalidate()
        assertFalse(requests.commit(current, ana, listOf("09:00")) {})
    }

    @Test
    fun reminderRulesAndGroupManagement() {
        val email = setOf("email")
        // An empty saved list stays empty. A null list takes the defaults, dropping the 0 and the
        // repeated 15.
        assertEquals(emptyList<ReminderDraft>(), editableReminderRules(emptyList(), listOf(15), email))
        assertEquals(listOf(ReminderDraft(15, "minutes", email), ReminderDraft(60, "minutes", email)), editableReminderRules(null, listOf(15, 0, 15, 60), email))
        // 3650 days passes. 3651 days, a value of 0, the unit "weeks" and an empty channel set
        // each fail.
        assertTrue(NativePolicies.validReminder(ReminderDraft(3650, "days", email)))
        listOf(ReminderDraft(3651, "days", email), ReminderDraft(0, "hours", email), ReminderDraft(1, "weeks", email), ReminderDraft(1, "hours", emptySet()))
            .forEach { assertFalse(NativePolicies.validReminder(it)) }
        // A receptionist may manage any group. A customer may only when the two ids match and are
        // not 0, and a barber may not even then.
        assertTrue(NativePolicies.canManageGroup("receptionist", 0, 9))
        assertTrue(NativePolicies.canManageGroup("customer", 2, 2))
        assertFalse(NativePolicies.canManageGroup("customer", 2, 3))
        assertFalse(NativePolicies.canManageGroup("customer", 0, 0))
        assertFalse(NativePolicies.canManageGroup("barber", 1, 1))
    }

    @Test
    fun birthDatesCountCompletedYearsWithinLimits() {
        val leap = LocalDate.of(2000, 2, 29)
        // A 29 February birthday counts as passed on 1 March in a non-leap year: 22 on 2023-02-28,
        // 23 on 2023-03-01.
        assertEquals(22, completedYears(leap, LocalDate.of(2023, 2, 28)))
        assertEquals(23, completedYears(leap, LocalDate.of(2023, 3, 1)))
        assertEquals(24, completedYears(leap, LocalDate.of(2024, 2, 29)))
        // A date before the birth gives null.
        assertNull(completedYears(leap, LocalDate.of(2000, 2, 28)))
        val today = LocalDate.of(2025, 6, 10)
        assertTrue(validDateOfBirth("1990-04-12", today, today))
        // A future date, a date in 1890, 30 February and a non-ISO format are each rejected.
        listOf("2025-06-11", "1890-01-01", "2023-02-30", "12.04.1990").forEach { assertFalse(validDateOfBirth(it, today, today)) }
        // 2025-06-01 is rejected when the second argument is 2025-05-01, which is before it.
        assertFalse(validDateOfBirth("2025-06-01", LocalDate.of(2025, 5, 1), today))
    }
}
