/*
 * Robolectric tests of the agenda screen run against the stub server, followed by direct checks of
 * the agenda's bookkeeping classes. The screen tests sign in, then change stub.state under its
 * lock to imitate edits made on the server. They drive the UI through helpers that find Compose
 * semantics nodes by text or content description. Calling stub.stop() partway through makes later
 * requests fail, which brings up the error texts. The last three tests call WorkspaceSelection,
 * AgendaRevisions and SessionBoundary without a screen and check which stale requests, tickets or
 * saves each one refuses.
 */
package com.ixtazo.mobile

import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Taps the node described as description (the month arrows, a calendar day). */
fun Screen.tapDescribed(description: String) {
    // described() is evaluated again on every call, so it reads the current tree. It matches by
    // contains, so a label that only includes the text, such as an ISO date inside a longer
    // description, also counts.
    fun described() = nodes().filter { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
    waitUntil { described().isNotEmpty() }
    // The described node may not be clickable itself, so this walks up its parents to the nearest
    // node with OnClick and invokes that action directly. first throws if no ancestor is
    // clickable.
    generateSequence(described().first()) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }
        .config[SemanticsActions.OnClick].action!!.invoke()
    // Lets the recomposition caused by the tap settle before the caller looks at the screen.
    idle()
}

/** Selects date in the agenda's calendar, stepping on to its month if it is not shown. */
fun Screen.openDay(date: LocalDate) {
    // Waiting for the selected-date label makes sure the calendar is composed before its days are
    // searched.
    waitFor(string(R.string.selected_date))
    // The helper steps forward one month at most. It reaches dates in the shown month or the next
    // one only.
    if (nodes().none { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(date.toString()) == true }) tapDescribed(string(R.string.next_month))
    tapDescribed(date.toString())
    // The label ends with the ISO date, e.g. "…: 2025-06-12", which proves the tap changed the
    // selection.
    waitFor("${string(R.string.selected_date)}: $date")
}

/** The date of a seeded appointment, in Belgrade. */
fun seedDate(days: Long): LocalDate = LocalDate.now(ZoneId.of("Europe/Belgrade")).plusDays(days)

@RunWith(RobolectricTestRunner::class)
class AgendaTest : StubTest() {
    // Takes the same lock on stub.state that every other access in these tests uses.
    private fun ana() = synchronized(stub.state) { stub.state.user(2) }

    @Test
    fun theChosenTabIsSavedAndComesBackAfterTheNextSignIn() {
        val screen = signedIn()
        screen.waitFor(screen.string(R.string.your_agenda))
        screen.click(screen.string(R.string.billing))
        // The tab is saved on the server as the "tab" entry of user 2's "android.workspace"
        // preferences. Waiting for it means the save landed before the session is ended.
        screen.waitUntil { ana().preferences["android.workspace"]?.get("tab") == "billing" }
        // Removing every server token ends the session, so the pause and resume that follow land
        // on the welcome-back screen.
        synchronized(stub.state) { stub.state.tokens.clear() }
        screen.controller.pause().resume()
        screen.waitFor(screen.string(R.string.welcome_back))
        screen.click(screen.string(R.string.dismiss))
        screen.type(screen.string(R.string.email), "ana@example.com")
        screen.type(screen.string(R.string.password), "customer-pass-1")
        screen.click(screen.string(R.string.sign_in))
        screen.waitUntil { screen.activity.model().signedIn && !screen.activity.model().busy }
        // Index 2 is the "billing" tab, the same mapping the restore check in the
        // WorkspaceSelection test expects.
        assertEquals(2, screen.activity.model().workspaceTab)
        assertFalse(screen.has(screen.string(R.string.your_agenda)))
        // With the stub stopped, the new tab choice cannot be saved, so the unsaved notice must
        // appear.
        stub.stop()
        screen.click(screen.string(R.string.book))
        screen.waitFor(screen.string(R.string.view_preferences_unsaved))
    }

    /** Ana's haircut (appointment 1), changed on the server as a member of staff would. */
    private fun haircut(status: String) = synchronized(stub.state) {
        // A new version from the shared counter marks the appointment as changed, the way an edit
        // on the server would.
        stub.state.appointments.first { it.id == 1L }.apply { this.status = status; version = ++stub.state.version }
    }

    @Test
    fun theAgendaShowsTheSelectedDayAndKeepsInSync() {
        val screen = signedIn()
        screen.waitFor(screen.string(R.string.no_appointments))
        assertTrue(screen.has("${screen.string(R.string.branch_timezone)} Europe/Belgrade"))
        // The bootstrap still said confirmed; the new day's calendar window brings the change.
        haircut("pending")
        // seedDate(2) is the day of appointment 1.
        screen.openDay(seedDate(2))
        screen.waitFor(screen.string(R.string.status_pending))
        assertTrue(screen.has("Classic haircut") && screen.has("10:00–10:30") && screen.has("Mila Petrović"))
        haircut("checked_in")
        // Refresh must fetch again even a window that is already loaded, or checked_in would never
        // appear.
        screen.click(screen.string(R.string.refresh))
        screen.waitFor(screen.string(R.string.status_checked_in))
        stub.stop()
        // The window of seedDate(3) has not been loaded yet, so with the stub stopped its sync
        // fails.
        screen.openDay(seedDate(3))
        screen.waitFor(screen.string(R.string.agenda_sync_failed))
    }

    @Test
    fun anAppointmentLinkOpensItsDayOrShowsTheRefusal() {
        val screen = signedIn()
        screen.waitFor(screen.string(R.string.no_appointments))
        // newIntent hands the link to the running activity. Appointment 4 lies on seedDate(3), so
        // the agenda jumps to that day.
        screen.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ixtazo://appointment/4")))
        screen.waitFor("${screen.string(R.string.selected_date)}: ${seedDate(3)}")
        screen.waitFor("Beard trim")
        // Waiting for the pending id to clear ensures the second link starts with no first link
        // still being handled.
        screen.waitUntil { screen.activity.model().pendingAppointmentId == null }
        screen.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ixtazo://appointment/2")))
        // Appointment 2 belongs to another customer, and the server's refusal text is shown as
        // sent.
        screen.waitFor("This appointment belongs to another customer.")
        assertTrue(screen.has(screen.string(R.string.access_restricted)))
    }

    @Test
    fun addToCalendarHandsTheAppointmentToTheCalendarApp() {
        val screen = signedIn()
        screen.openDay(seedDate(2))
        screen.click(screen.string(R.string.add_calendar))
        // The intent is captured without any activity being launched.
        val intent = shadowOf(screen.activity).nextStartedActivity
        // Used here to read appointment 1 for its expected start and end. It also sets the status
        // and bumps the version.
        val haircut = haircut("confirmed")
        assertEquals(Intent.ACTION_INSERT to CalendarContract.Events.CONTENT_URI, intent.action to intent.data)
        assertEquals("Classic haircut", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(haircut.startsAt.toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(haircut.endsAt.toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Knez Mihailova 10, Belgrade", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        // From here Robolectric throws ActivityNotFoundException for intents nothing resolves, so
        // the second tap takes the calendar_unavailable path.
        shadowOf(screen.activity.application).checkActivities(true)
        screen.click(screen.string(R.string.add_calendar))
        screen.waitFor(screen.string(R.string.calendar_unavailable))
    }

    @Test
    fun returningToTheAppShowsAChangeMadeMeanwhile() {
        val screen = signedIn()
        screen.openDay(seedDate(2))
        screen.waitFor(screen.string(R.string.status_confirmed))
        haircut("completed")
        // Only the return to the foreground can bring in the completed status; nothing else asks
        // for it.
        screen.controller.pause().resume()
        screen.waitFor(screen.string(R.string.status_completed))
    }

    @Test
    fun workspaceSelectionRestoresOncePerAccountAndRetriesAnUnconfirmedSave() {
        val selection = WorkspaceSelection()
        assertNull(selection.choose(1))
        // Restoring maps "billing" to index 2. A second restore for the same account ignores its
        // value, and a new account with an unknown name falls back to 0.
        assertEquals(2, selection.restore(PreferenceAccount("https://a", 2), "billing"))
        assertEquals(2, selection.restore(PreferenceAccount("https://a", 2), "profile"))
        assertEquals(0, selection.restore(PreferenceAccount("https://a", 3), "unknown"))
        // choose returns the name to save, "book" for index 1. It returns null when the index
        // repeats or is out of range, as with 4.
        assertEquals("book", selection.choose(1))
        assertNull(selection.choose(1))
        assertNull(selection.choose(4))
        // After unconfirmed, the same choice is offered for saving again.
        selection.unconfirmed("book")
        assertEquals("book", selection.choose(1))
        assertThrows(IllegalStateException::class.java) { selection.confirm("book", "agenda") }
        // A userId of 0 restores to 0, and afterwards nothing is offered for saving.
        assertEquals(0, selection.restore(PreferenceAccount("https://a", 0), "billing"))
        assertNull(selection.choose(1))
    }

    @Test
    fun agendaRevisionsKeepOnlyTheNewestRequestOfTheSelectedWindow() {
        val revisions = AgendaRevisions()
        val window = AgendaWindow(1, LocalDate.of(2025, 6, 10), "en")
        // The window of 2025-06-10 spans three days either side, from 06-07 to 06-13.
        assertEquals(LocalDate.of(2025, 6, 7) to LocalDate.of(2025, 6, 13), window.from to window.to)
        val first = revisions.request(window)
        assertEquals("", first.revision)
        assertTrue(revisions.accept(first, "r1"))
        // A forced request starts with an empty revision; ordinary requests carry the last
        // accepted one, "r1".
        assertEquals("", revisions.request(window, force = true).revision)
        val older = revisions.request(window)
        val newer = revisions.request(window)
        assertEquals("r1", newer.revision)
        // Once a newer request exists, the older one's answer is refused.
        assertFalse(revisions.accept(older, "r2"))
        assertTrue(revisions.accept(newer, "r2"))
        revisions.select(window.copy(branchId = 2))
        // Selecting another branch's window refuses answers to earlier requests, and the old
        // window starts again from "".
        assertFalse(revisions.accept(newer, "r3"))
        assertEquals("", revisions.request(window).revision)
        val pending = revisions.request(window)
        revisions.invalidate()
        assertFalse(revisions.accept(pending, "r4"))
    }

    @Test
    fun sessionBoundaryRejectsTicketsFromBeforeAnAccountChangeOrReset() {
        val boundary = SessionBoundary("https://a")
        val ticket = boundary.request()
        var cleared = 0
        // commit runs its block and returns true for a current ticket.
        assertTrue(boundary.commit(ticket) {})
        val config = boundary.configurationRequest()
        assertTrue(boundary.accepts(config))
        boundary.configurationRequest()
        // A newer configuration request supersedes the earlier one.
        assertFalse(boundary.accepts(config))
        boundary.bindAccount(PreferenceAccount("https://a", 2)) { cleared++ }
        boundary.bindAccount(PreferenceAccount("https://a", 2)) { cleared++ }
        // Binding the same account again keeps old tickets and clears nothing.
        assertTrue(boundary.accepts(ticket) && cleared == 0)
        boundary.bindAccount(PreferenceAccount("https://a", 3)) { cleared++ }
        // Binding a different user runs the clear block once and refuses tickets issued before it.
        assertFalse(boundary.accepts(ticket) || cleared != 1)
        // Binding fails when the server differs from the boundary's server or the user id is 0.
        assertThrows(IllegalArgumentException::class.java) { boundary.bindAccount(PreferenceAccount("https://b", 3)) {} }
        assertThrows(IllegalArgumentException::class.java) { boundary.bindAccount(PreferenceAccount("https://a", 0)) {} }
        val before = boundary.request()
        boundary.reset("https://b") { cleared++ }
        // After reset, an earlier ticket is refused and its block is not run. cleared is 2 only
        // from the two clear callbacks.
        assertFalse(boundary.commit(before) { cleared++ })
        assertEquals(2, cleared)
        assertEquals("https://b", boundary.request().server)
    }
}
