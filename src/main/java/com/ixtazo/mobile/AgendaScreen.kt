package com.ixtazo.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.kizitonwose.calendar.compose.HorizontalCalendar
import com.kizitonwose.calendar.compose.rememberCalendarState
import com.kizitonwose.calendar.core.DayPosition
import com.kizitonwose.calendar.core.daysOfWeek
import com.kizitonwose.calendar.core.firstDayOfWeekFromLocale
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import kotlinx.coroutines.launch

/** The agenda: one branch's month, and the selected day's appointments with their actions. */
@Composable
internal fun AgendaTab(model: PortalViewModel, activity: MainActivity) {
    val portal = model.portal
    val locale = LocalConfiguration.current.locales[0]
    val branch = remember { mutableStateOf<Long?>(null) }
    val selected = remember { mutableStateOf(LocalDate.now()) }
    val editorOpen = remember { mutableStateOf(false) }
    val month = remember { YearMonth.now() }
    val firstDay = remember { firstDayOfWeekFromLocale() }
    val calendar = rememberCalendarState(month.minusMonths(24), month.plusMonths(24), month, firstDay)
    val scope = rememberCoroutineScope()
    // The user's own branch, else the first, once the portal has loaded.
    LaunchedEffect(portal.branches) {
        if (portal.branches.none { it.id == branch.value }) {
            branch.value = (portal.branches.find { it.id == portal.userBranchId } ?: portal.branches.firstOrNull())?.id
        }
    }
    // Restarted by a new date or branch, so their window is fetched at once instead of at the next poll.
    LaunchedEffect(selected.value, branch.value) { pollAgendaCalendar(editorOpen, branch, model, selected) }
    // A linked appointment, once loaded, selects its branch and date; then the link is used up.
    val linked = model.pendingAppointmentId
    LaunchedEffect(linked, portal.appointments) {
        val appointment = portal.appointments.find { it.id == linked } ?: return@LaunchedEffect
        branch.value = appointment.branchId
        selected.value = appointment.localDate()
        calendar.scrollToMonth(YearMonth.from(selected.value))
        model.consumeAppointmentLink(appointment.id)
    }
    val current = portal.branches.find { it.id == branch.value }
    val day = portal.appointments.filter { it.branchId == branch.value && it.localDate() == selected.value }.sortedBy { it.startsAt }
    ScreenColumn {
        Heading(stringResource(R.string.your_agenda))
        if (model.busy || model.agendaRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (portal.branches.size > 1) {
            Text(stringResource(R.string.branch), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                portal.branches.forEach { option ->
                    FilterChip(branch.value == option.id, { branch.value = option.id }, { Text(option.name) })
                }
            }
        }
        current?.let { Text("${stringResource(R.string.branch_timezone)} ${it.timezone}", style = MaterialTheme.typography.bodySmall) }
        val previous = stringResource(R.string.previous_month)
        val next = stringResource(R.string.next_month)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ scope.launch { scrollToPreviousMonth(calendar) } }, Modifier.semantics { contentDescription = previous }, content = previousMonthArrow)
            Text(
                calendar.firstVisibleMonth.yearMonth.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale)),
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton({ scope.launch { scrollToNextMonth(calendar) } }, Modifier.semantics { contentDescription = next }, content = nextMonthArrow)
            TextButton(model::refresh, enabled = !model.busy, content = monthRefreshLabel)
        }
        HorizontalCalendar(
            state = calendar,
            monthHeader = {
                Row(Modifier.fillMaxWidth()) {
                    daysOfWeek(firstDay).forEach {
                        Text(it.getDisplayName(TextStyle.SHORT, locale), Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
            dayContent = { cell ->
                // Days of the neighbouring months are left blank.
                if (cell.position == DayPosition.MonthDate) {
                    val date = cell.date
                    val chosen = date == selected.value
                    // Each day is announced by its full date; days with appointments are bold.
                    Box(
                        Modifier.aspectRatio(1f).padding(2.dp).clip(CircleShape)
                            .background(if (chosen) MaterialTheme.colorScheme.primary else Color.Transparent)
                            .clickable { selected.value = date }
                            .semantics { contentDescription = date.toString() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            date.dayOfMonth.toString(),
                            color = if (chosen) MaterialTheme.colorScheme.onPrimary else Color.Unspecified,
                            fontWeight = if (portal.appointments.any { it.branchId == branch.value && it.localDate() == date }) FontWeight.Bold else null,
                        )
                    }
                }
            },
        )
        Text("${stringResource(R.string.selected_date)}: ${selected.value}", style = MaterialTheme.typography.titleSmall)
        if (model.agendaSyncFailed) {
            Text(stringResource(R.string.agenda_sync_failed), color = MaterialTheme.colorScheme.error)
            OutlinedButton(model::refresh, Modifier.fillMaxWidth(), enabled = !model.busy, content = agendaRefreshLabel)
        }
        if (day.isEmpty()) Text(stringResource(R.string.no_appointments))
        day.forEach { appointment ->
            val zone = ZoneId.of(appointment.timezone)
            val hours = DateTimeFormatter.ofPattern("HH:mm")
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(appointment.service, fontWeight = FontWeight.Bold)
                    Text("${appointment.startsAt.atZone(zone).format(hours)}–${appointment.endsAt.atZone(zone).format(hours)}")
                    Text(listOf(appointment.staff, appointment.customer).filter(String::isNotBlank).joinToString(" · "))
                    Text(statusText(appointment.status))
                    AppointmentActions(model, activity, appointment, editorOpen)
                    OutlinedButton({ addToCalendar(activity, appointment, model) }, content = addCalendarLabel)
                }
            }
        }
    }
}

/** Offers the appointment to the device's calendar app. */
internal fun addToCalendar(activity: MainActivity, appointment: Appointment, model: PortalViewModel) {
    val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.Events.TITLE, appointment.service)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, appointment.startsAt.toEpochMilli())
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, appointment.endsAt.toEpochMilli())
        .putExtra(CalendarContract.Events.EVENT_LOCATION, appointment.address)
    try {
        activity.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        model.feedback = Feedback(R.string.calendar_unavailable)
    }
}
