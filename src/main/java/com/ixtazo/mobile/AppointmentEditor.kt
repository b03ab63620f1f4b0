package com.ixtazo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val hours = DateTimeFormatter.ofPattern("HH:mm")

/** Edits one appointment: its time, notes and, where the changes ask for it, the date of birth. */
@Composable
internal fun AppointmentEditor(model: PortalViewModel, appointment: Appointment, onClose: () -> Unit) {
    val originalDate = appointment.localDate()
    val originalBirth = remember { appointment.editableDateOfBirth(model.portal)?.toString().orEmpty() }
    var date by remember { mutableStateOf(originalDate.toString()) }
    var time by remember { mutableStateOf<String?>(null) }
    var notes by remember { mutableStateOf(appointment.notes) }
    var birth by remember { mutableStateOf(originalBirth) }
    val day = parseDateOfBirth(date)
    val today = model.portal.profileDate(Instant.now())
    // The appointment's own id keeps it from blocking its own time.
    val query = day?.let {
        AppointmentTimeQuery.Single(
            appointment.branchId,
            it,
            TimeParticipant(appointment.serviceId, appointment.staffId, birth, appointment.resourceIds, appointment.customerId),
            appointment.id,
        )
    }
    val changed = time != null || day != originalDate
    val needsBirth = appointmentEditNeedsBirthDate(changed, birth, originalBirth)
    val birthAccepted = !needsBirth || birth.isBlank() || validDateOfBirth(birth, day ?: originalDate, today)
    val saved = afterSuccess(model, onClose)
    DisposableEffect(model) { AppointmentEditorDispose(model) }
    ActionDialog(model, stringResource(R.string.edit_appointment), onClose) {
        Text(stringResource(R.string.current_appointment_time), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.suggested_time, originalDate.toString(), appointment.startsAt.atZone(ZoneId.of(appointment.timezone)).format(hours)))
        DateField(date) { date = it }
        AppointmentTimePicker(model, query, time, { date = it.toString() }, { time = it })
        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = NativeFeatureLabels.notesLabel)
        if (needsBirth) DateOfBirthField(birth, { birth = it }, day ?: originalDate, today, optional = originalBirth.isBlank())
        if (appointment.resources.isNotEmpty()) {
            Text(stringResource(R.string.reserved_resources), style = MaterialTheme.typography.titleSmall)
            appointment.resources.forEach { Text("${stringResource(R.string.resource_reference)}: $it") }
        }
        Button(
            {
                // The date and time go only with a new schedule, which also brings the confirmation.
                val body = JSONObject().put("notes", notes)
                if (changed) body.put("date", date).put("time", time)
                if (needsBirth) body.put("customer_date_of_birth", birth)
                saved()
                model.editAppointment(appointment, body, query.takeIf { changed })
            },
            Modifier.fillMaxWidth(),
            enabled = !model.busy && day != null && birthAccepted && model.scheduleCanSave(changed, query, time),
            content = NativeFeatureLabels.saveChangesLabel,
        )
        TextButton(onClose, content = NativeFeatureLabels.editorDismissLabel)
    }
}

/** The appointment's reminder rules, with a preview of when each is sent. */
@Composable
internal fun ReminderEditor(model: PortalViewModel, appointment: Appointment, onClose: () -> Unit) {
    val rules = remember { appointment.reminders.toMutableStateList() }
    val zone = ZoneId.of(appointment.timezone)
    val start = appointment.startsAt.atZone(zone)
    val valid = rules.all(NativePolicies::validReminder)
    // The preview is a network call, so it runs on IO, again for every change of the rules.
    val preview by produceState<Result<JSONObject>?>(null, rules.toList()) {
        value = null
        val current = rules.toList()
        if (current.all(NativePolicies::validReminder)) value = withContext(Dispatchers.IO) {
            runCatching { model.reminderTimingPreviewResult(appointment.branchId, start.toLocalDate(), start.format(hours), current, appointment.id) }
        }
    }
    val saved = afterSuccess(model, onClose)
    val channels = mapOf("email" to R.string.email, "sms" to R.string.sms, "push" to R.string.push)
    ActionDialog(model, stringResource(R.string.reminder_schedule), onClose) {
        rules.forEachIndexed { index, rule ->
            ReminderRow(rule, NativePolicies.validReminder(rule), { rules[index] = it }) { rules.removeAt(index) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                channels.forEach { (channel, label) ->
                    FilterChip(channel in rule.channels, {
                        rules[index] = rule.copy(channels = if (channel in rule.channels) rule.channels - channel else rule.channels + channel)
                    }, { Text(stringResource(label)) })
                }
            }
        }
        OutlinedButton({ rules += ReminderDraft(1, "hours", model.portal.channels) }, content = NativeFeatureLabels.addReminderLabel)
        Text(stringResource(R.string.reminder_send_times), style = MaterialTheme.typography.titleSmall)
        val result = preview
        if (result != null && result.isFailure) Text(stringResource(R.string.reminder_preview_unavailable))
        result?.getOrNull()?.optJSONArray("reminders")?.objects()?.forEach { item ->
            val minutes = item.optInt("value") * when (item.optString("unit")) { "days" -> 1440; "hours" -> 60; else -> 1 }
            val sendAt = runCatching { Instant.parse(item.optString("send_at")).atZone(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) }.getOrNull()
            val status = when (item.optString("status")) {
                "scheduled" -> "${stringResource(R.string.reminder_scheduled_at)} ${sendAt.orEmpty()}"
                "send_now" -> stringResource(R.string.reminder_send_now)
                "skip_late" -> stringResource(R.string.reminder_skip_late)
                "skip_due" -> stringResource(R.string.reminder_skip_due)
                "skip_appointment" -> stringResource(R.string.reminder_skip_appointment)
                else -> stringResource(R.string.reminder_preview_unavailable)
            }
            Text("${pluralStringResource(R.plurals.reminder_before_minutes, minutes, minutes)} · $status", style = MaterialTheme.typography.bodySmall)
        }
        Button(
            { saved(); model.reminders(appointment, rules.toList()) },
            Modifier.fillMaxWidth(),
            enabled = !model.busy && valid,
            content = NativeFeatureLabels.saveRemindersLabel,
        )
        TextButton(onClose) { Text(stringResource(R.string.dismiss)) }
    }
}
