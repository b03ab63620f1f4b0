/*
 * Two group dialogs built on ActionDialog: one moves a whole appointment group to a new date and
 * time, the other lists the group's participants, cancels one after a confirmation and adds new
 * ones. Each keeps its form in remembered Compose state and builds an AppointmentTimeQuery from
 * it. That query goes to AppointmentTimePicker and permitsTime, and then to the PortalViewModel
 * call that sends the change. Buttons are disabled whenever model.busy is set.
 */
package com.ixtazo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Moves the whole group of appointment to a time free for all its participants. */
@Composable
internal fun GroupRescheduleDialog(model: PortalViewModel, appointment: Appointment, onClose: () -> Unit) {
    // With no group id the composable returns before emitting anything, so nothing is shown for an
    // appointment outside a group.
    val groupId = appointment.groupId ?: return
    // The date is kept as editable text, seeded from the appointment's local date; time stays null
    // until a slot is picked.
    var date by remember { mutableStateOf(appointment.localDate().toString()) }
    var time by remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition: while the typed text fails parseDateOfBirth the query is
    // null, and the picker and permitsTime receive null.
    val query = parseDateOfBirth(date)?.let { AppointmentTimeQuery.GroupMove(groupId, it) }
    val saved = afterSuccess(model, onClose)
    DisposableEffect(model) { GroupRescheduleDialogDispose(model) }
    ActionDialog(model, stringResource(R.string.reschedule_group), onClose) {
        DateField(date) { date = it }
        // A date chosen in the picker is written back as text, so it replaces whatever was typed
        // in DateField.
        AppointmentTimePicker(model, query, time, { date = it.toString() }, { time = it })
        // saved() is called before groupEdit; with no slot chosen the time goes out as an empty
        // string.
        Button(
            { saved(); model.groupEdit(groupId, date, time.orEmpty(), timeQuery = query) },
            Modifier.fillMaxWidth(),
            enabled = !model.busy && model.permitsTime(query, time),
            content = NativeFeatureLabels.rescheduleDialogLabel,
        )
        TextButton(onClose, content = NativeFeatureLabels.rescheduleDismissLabel)
    }
}

/** The participants of appointment's group, each of whom can be cancelled, and a form to add one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GroupParticipantManager(model: PortalViewModel, appointment: Appointment, onClose: () -> Unit) {
    val groupId = appointment.groupId ?: return
    val portal = model.portal
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var birth by remember { mutableStateOf("") }
    // service is null until a chip is chosen, and staff 0 stands for the any-barber chip.
    var service by remember { mutableStateOf<Long?>(null) }
    var staff by remember { mutableStateOf(0L) }
    var date by remember { mutableStateOf(appointment.localDate()) }
    var time by remember { mutableStateOf<String?>(null) }
    var cancelling by remember { mutableStateOf<Long?>(null) }
    val today = portal.profileDate(Instant.now())
    // There is no query until a service is chosen; staff and the birth text are passed as they
    // stand.
    val query = service?.let { AppointmentTimeQuery.Single(appointment.branchId, date, TimeParticipant(it, staff, birth)) }
    // The group's rows are parsed by wrapping groupDetails' appointments array, or an empty one,
    // in a fresh object for parsePortal. distinctBy keeps the first row per id: loaded 5 and 6,
    // with the portal holding a newer 6 and a new group row 7, gives 5, the portal's 6, then 7.
    val loaded = parsePortal(JSONObject().put("appointments", model.groupDetails.optJSONArray("appointments") ?: JSONArray()))
        .appointments.filter { it.groupId == groupId }
    // Every change merges its rows into the portal, so a participant changed here shows as the portal has it.
    val participants = (loaded.map { row -> portal.appointments.find { it.id == row.id } ?: row } +
        portal.appointments.filter { it.groupId == groupId }).distinctBy { it.id }
    // Clears only the person's fields and the time, leaving service, barber and date set for the
    // next participant.
    val added = afterSuccess(model) {
        name = ""; email = ""; phone = ""; birth = ""; time = null
    }
    DisposableEffect(model) { GroupParticipantManagerDispose(model) }
    ActionDialog(model, stringResource(R.string.manage_group_participants), onClose) {
        participants.forEach { participant ->
            Text(listOf(participant.customer, participant.service).filter(String::isNotBlank).joinToString(" · "), fontWeight = FontWeight.Bold)
            Text(statusText(participant.status))
            // Cancelled participants stay listed with their status but get no cancel button.
            if (participant.status != "cancelled") {
                TextButton({ cancelling = participant.id }, enabled = !model.busy, content = NativeFeatureLabels.cancelParticipantLabel)
            }
        }
        Field(name, { name = it }, NativeFeatureLabels.participantNameLabel)
        Field(email, { email = it }, NativeFeatureLabels.participantEmailLabel, type = KeyboardType.Email)
        Field(phone, { phone = it }, NativeFeatureLabels.participantPhoneLabel, type = KeyboardType.Phone)
        DateOfBirthField(birth, { birth = it }, date, today, optional = true)
        Text(stringResource(R.string.service), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only services of the appointment's branch are offered; picking one resets the barber
            // to any, since the barber list depends on the service.
            portal.services.filter { it.branchId == appointment.branchId }.forEach { option ->
                FilterChip(service == option.id, { service = option.id; staff = 0L }, { Text(option.selectionLabel(portal.currency, model.locale)) })
            }
        }
        Text(stringResource(R.string.barber), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(staff == 0L, { staff = 0L }, { Text(stringResource(R.string.any_barber)) })
            portal.staff.filter { it.branchId == appointment.branchId && service in it.serviceIds }.forEach { option ->
                FilterChip(staff == option.id, { staff = option.id }, { Text(option.name) })
            }
        }
        AppointmentTimePicker(model, query, time, { date = it }, { time = it })
        // Enabled only with a non-blank name, a birth date that is empty or valid against the
        // appointment date and today, and a time that permitsTime accepts.
        Button(
            {
                // org.json's put removes the key when given null, so an unset service or time is
                // left out. Staff 0 is sent for any barber, and birth is sent untrimmed.
                val body = JSONObject()
                    .put("customer_name", name.trim())
                    .put("customer_email", email.trim())
                    .put("customer_phone", phone.trim())
                    .put("customer_date_of_birth", birth)
                    .put("service_id", service)
                    .put("staff_id", staff)
                    .put("date", date.toString())
                    .put("time", time)
                added()
                model.addGroupParticipant(groupId, body, query)
            },
            Modifier.fillMaxWidth(),
            enabled = !model.busy && name.isNotBlank() && (birth.isBlank() || validDateOfBirth(birth, date, today)) &&
                model.permitsTime(query, time),
            content = NativeFeatureLabels.addGroupParticipantLabel,
        )
        TextButton(onClose, content = NativeFeatureLabels.participantsDismissLabel)
    }
    // cancelling holds the id awaiting confirmation; dismissing sets it back to null, and
    // confirming calls removeGroupParticipant.
    cancelling?.let { id ->
        ConfirmDialog(R.string.cancel_participant_body, { cancelling = null }) { model.removeGroupParticipant(groupId, id) }
    }
}
