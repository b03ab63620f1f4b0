package com.ixtazo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** The actions on one appointment of the agenda; editorOpen is set while its editor is open. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AppointmentActions(
    model: PortalViewModel,
    activity: MainActivity,
    appointment: Appointment,
    editorOpen: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    var open by remember { mutableStateOf("") }
    val close = { open = "" }
    val active = appointment.status !in setOf("cancelled", "completed", "no_show")
    val groupId = appointment.groupId
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (active) {
            OutlinedButton({ open = "edit" }, content = editAppointmentLabel)
            OutlinedButton({ open = "reminders" }) { NativeFeatureLabels.reminderScheduleLabel() }
        }
        OutlinedButton({ model.showConfirmation(listOf(appointment)) }, content = NativeFeatureLabels.confirmationDetailsLabel)
        if (active) OutlinedButton({ open = "cancel" }, content = NativeFeatureLabels.cancelAppointmentLabel)
        if (groupId != null && NativePolicies.canManageGroup(model.portal.role, model.portal.userId, appointment.createdBy)) {
            OutlinedButton({ open = "reschedule" }, content = NativeFeatureLabels.rescheduleGroupLabel)
            OutlinedButton({ open = "cancel_group" }, content = NativeFeatureLabels.cancelGroupLabel)
            OutlinedButton({ model.loadGroup(groupId); open = "participants" }, content = NativeFeatureLabels.manageGroupParticipantsLabel)
        }
    }
    when (open) {
        "edit" -> {
            // The agenda stops polling while the editor is open.
            DisposableEffect(Unit) {
                editorOpen.value = true
                onDispose { editorOpen.value = false }
            }
            AppointmentEditor(model, appointment, close)
        }
        "reminders" -> ReminderEditor(model, appointment, close)
        "cancel" -> ConfirmDialog(R.string.cancel_appointment_body, close) { model.status(appointment, "cancelled") }
        "reschedule" -> GroupRescheduleDialog(model, appointment, close)
        "cancel_group" -> ConfirmDialog(R.string.group_cancel_body, close) { model.groupEdit(groupId!!, "", "", cancel = true) }
        "participants" -> GroupParticipantManager(model, appointment, close)
    }
}

/** Asks before a cancellation; confirming runs action and closes. */
@Composable
internal fun ConfirmDialog(body: Int, onClose: () -> Unit, action: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton({ action(); onClose() }) { Text(stringResource(R.string.confirm_cancellation)) } },
        dismissButton = { TextButton(onClose) { Text(stringResource(R.string.dismiss)) } },
        text = { Text(stringResource(body)) },
    )
}

/** A scrolling dialog in the app's locale, titled title. */
@Composable
internal fun ActionDialog(model: PortalViewModel, title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onClose) { LocalizedDialogContent(model.locale) {
        Surface(shape = RoundedCornerShape(20.dp)) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                content()
            }
        }
    } }
}

/**
 * Returns a start that marks a request as sent; once the model is no longer busy, done runs if the
 * request succeeded.
 */
@Composable
internal fun afterSuccess(model: PortalViewModel, done: () -> Unit): () -> Unit {
    var sent by remember { mutableStateOf(false) }
    LaunchedEffect(sent, model.busy) {
        if (sent && !model.busy) {
            sent = false
            if (model.feedback?.success == true) done()
        }
    }
    return { sent = true }
}

/** A date typed as YYYY-MM-DD, marked while it is not a real date. */
@Composable
internal fun DateField(value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value,
        { onChange(it.take(10)) },
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.selected_date)) },
        placeholder = { Text(stringResource(R.string.date_of_birth_placeholder)) },
        isError = parseDateOfBirth(value) == null,
        singleLine = true,
    )
}
