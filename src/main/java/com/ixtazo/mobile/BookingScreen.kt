/*
 * BookTab keeps the whole booking form in local Compose state and on every recomposition derives
 * from it the branch, service, barber, resource and membership choices that still fit, plus an
 * AppointmentTimeQuery for AppointmentTimePicker. The query stays null until branch, service, date
 * and birth dates are valid; with group booking on, it also needs every guest to have a valid
 * service. canBook further requires model.permitsTime to accept the query and the picked time.
 * Confirming calls model.book with every field; if the calendar box was ticked, a LaunchedEffect
 * on model.createdAppointment then adds the result to the calendar. GuestForm and ReminderRow hold
 * no state and report edits through callbacks.
 */
package com.ixtazo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

/**
 * Books one appointment for the signed-in customer or, for staff, for a customer or a new guest;
 * with group booking on, the booker and each guest share one time.
 */
@Composable
internal fun BookTab(model: PortalViewModel, activity: MainActivity) {
    val portal = model.portal
    // Any role other than "customer" counts as staff booking on someone's behalf.
    val staffBooking = portal.role != "customer"
    // Today is taken from portal.profileDate rather than the device date.
    val today = portal.profileDate(Instant.now())
    var branchId by remember { mutableStateOf<Long?>(null) }
    var serviceId by remember { mutableStateOf<Long?>(null) }
    // 0 stands for any barber, both here and in what is sent to the model.
    var staffId by remember { mutableLongStateOf(0L) }
    var dateText by remember { mutableStateOf(today.toString()) }
    // A customer's own date of birth starts filled in; staff start with a new guest's empty one.
    var dateOfBirth by remember(portal.userId) { mutableStateOf(portal.dateOfBirth?.takeUnless { staffBooking }?.toString().orEmpty()) }
    var customerId by remember { mutableStateOf<Long?>(null) }
    var customerName by remember { mutableStateOf("") }
    var customerEmail by remember { mutableStateOf("") }
    var customerPhone by remember { mutableStateOf("") }
    var guestConsent by remember { mutableStateOf(false) }
    var resourceIds by remember { mutableStateOf(emptySet<Long>()) }
    var membershipId by remember { mutableStateOf<Long?>(null) }
    // Starts from the profile's channels and resets when another user signs in.
    var channels by remember(portal.userId) { mutableStateOf(portal.channels) }
    var reminders by remember { mutableStateOf(emptyList<ReminderDraft>()) }
    var group by remember { mutableStateOf(false) }
    var groupName by remember { mutableStateOf("") }
    var guests by remember { mutableStateOf(emptyList<GroupParticipantDraft>()) }
    var time by remember { mutableStateOf<String?>(null) }
    var addCalendar by remember { mutableStateOf(false) }
    var calendarPending by remember { mutableStateOf(false) }
    // Keyed on Unit, so it is set up once when the tab enters composition and disposed when it
    // leaves.
    DisposableEffect(Unit) { BookingScreenDisposeResult(model) }
    // Only a booking confirmed with the box ticked offers its new appointment to the calendar.
    LaunchedEffect(model.createdAppointment) {
        val created = model.createdAppointment
        // calendarPending is set only by the confirm button and cleared first, so a later change
        // to createdAppointment does not add the same booking twice.
        if (calendarPending && created != null) {
            calendarPending = false
            addToCalendar(activity, created, model)
        }
    }

    // Choices that no longer fit the branch or service fall back to none (any barber).
    val branch = portal.branches.find { it.id == branchId } ?: portal.branches.firstOrNull()
    val services = portal.services.filter { it.branchId == branch?.id }
    val service = services.find { it.id == serviceId }
    val barbers = portal.staff.filter { staff -> staff.branchId == branch?.id && staff.serviceIds.any { it == service?.id } }
    // A barber who does not serve the current service at this branch falls back to 0, any barber.
    val barberId = barbers.find { it.id == staffId }?.id ?: 0L
    // The appointment date goes through parseDateOfBirth; null blocks the query.
    val date = parseDateOfBirth(dateText)
    // A customer is only chosen in staff booking; customers book for themselves.
    val customer = if (staffBooking) portal.customers.find { it.id == customerId } else null
    val required = service?.requirements.orEmpty()
    // Optional resources are the branch's resources that the service does not already require.
    val optional = portal.resources.filter { resource -> resource.branchId == branch?.id && required.none { it.resourceId == resource.id } }
    // Ids picked earlier but no longer optional stay in resourceIds but are left out here, so they
    // are never sent.
    val chosenResources = resourceIds.filterTo(mutableSetOf()) { id -> optional.any { it.id == id } }
    // For a new guest in staff booking this is null.
    val memberOf = if (staffBooking) customer?.id else portal.userId
    // A membership is offered only if it is active, has uses left and covers both the service and
    // that service's branch.
    val memberships = portal.memberships.filter {
        it.customerId == memberOf && it.status == "active" && it.remaining > 0 && service != null &&
            service.id in it.serviceIds && service.branchId in it.branchIds
    }
    // A chosen membership that no longer fits becomes null, so none is applied.
    val membership = memberships.find { it.id == membershipId }?.id
    // Every reminder uses the booking's current channels.
    val rules = reminders.map { it.copy(channels = channels) }
    // A blank date of birth is left to the server, which uses the one on record.
    fun birthDateValid(value: String) = date != null && (value.isBlank() || validDateOfBirth(value, date, today))
    // Null until a service is chosen, which keeps the query null.
    val booker = service?.let { TimeParticipant(it.id, barberId, dateOfBirth, chosenResources, customer?.id) }
    // A guest counts only with a service that is still offered at this branch and a valid birth
    // date; a null barber becomes 0.
    val guestTimes = guests.mapNotNull { guest ->
        guest.serviceId?.takeIf { id -> birthDateValid(guest.dateOfBirth) && services.any { it.id == id } }
            ?.let { TimeParticipant(it, guest.staffId ?: 0, guest.dateOfBirth, guest.resourceIds, guest.customerId) }
    }
    // For example, group on with two guests where one has no service: guestTimes has 1 entry, not
    // 2, so the query is null and no times are offered. Group on with no guests is also null.
    val query = when {
        branch == null || booker == null || date == null || !birthDateValid(dateOfBirth) -> null
        !group -> AppointmentTimeQuery.Single(branch.id, date, booker)
        guests.isNotEmpty() && guestTimes.size == guests.size -> AppointmentTimeQuery.GroupBooking(branch.id, date, listOf(booker) + guestTimes)
        else -> null
    }
    // Staff must pick a customer or type a new guest's name, and every group guest needs a name.
    val canBook = !model.busy && model.permitsTime(query, time) && rules.all(NativePolicies::validReminder) &&
        (!staffBooking || customer != null || customerName.isNotBlank()) && (!group || guests.all { it.name.isNotBlank() })

    ScreenColumn {
        Heading(stringResource(R.string.book_appointment))
        Text(stringResource(R.string.booking_rules_notice), style = MaterialTheme.typography.bodySmall)
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Choices(stringResource(R.string.branch), portal.branches, { it.id == branch?.id }, { it.name }) { branchId = it.id }
        if (staffBooking) {
            // The null option is a new guest; choosing a customer copies their date of birth and
            // choosing a new guest clears it.
            Choices(stringResource(R.string.customer), listOf(null) + portal.customers, { it?.id == customer?.id }, {
                it?.name ?: stringResource(R.string.new_guest)
            }) {
                customerId = it?.id
                dateOfBirth = it?.dateOfBirth?.toString().orEmpty()
            }
            // Contact fields and consent are asked only for a new guest.
            if (customer == null) {
                Field(customerName, { customerName = it }, customerNameLabel)
                Field(customerEmail, { customerEmail = it }, customerEmailLabel, type = KeyboardType.Email)
                Field(customerPhone, { customerPhone = it }, customerPhoneLabel, type = KeyboardType.Phone)
                CheckRow(stringResource(R.string.guest_notification_consent), guestConsent) { guestConsent = it }
            }
        }
        Choices(stringResource(R.string.service), services, { it.id == service?.id }, { it.selectionLabel(portal.currency, model.locale) }) {
            serviceId = it.id
        }
        // Selection compares through 0, so the null chip is selected whenever no specific barber
        // applies.
        Choices(stringResource(R.string.barber), listOf(null) + barbers, { (it?.id ?: 0L) == barberId }, {
            it?.name ?: stringResource(R.string.any_barber)
        }) { staffId = it?.id ?: 0L }
        // Input is cut to ten characters, the length of an ISO date.
        Field(dateText, { dateText = it.take(10) }, { Text(stringResource(R.string.selected_date)) }, type = KeyboardType.Ascii)
        // Birth dates are checked against the appointment date, or today while that date is
        // invalid.
        DateOfBirthField(dateOfBirth, { dateOfBirth = it }, date ?: today, today, optional = true)
        if (service != null && (required.isNotEmpty() || optional.isNotEmpty())) {
            if (required.isNotEmpty()) {
                Text(stringResource(R.string.required_resources), style = MaterialTheme.typography.titleSmall)
                required.forEach { need ->
                    Text("${portal.resources.find { it.id == need.resourceId }?.name ?: need.resourceId} × ${need.quantity}")
                }
            }
            if (optional.isNotEmpty()) {
                Choices(stringResource(R.string.optional_resources), optional, { it.id in chosenResources }, { it.name }) {
                    // A click toggles the id in the set.
                    resourceIds = if (it.id in resourceIds) resourceIds - it.id else resourceIds + it.id
                }
            }
            Text(stringResource(R.string.resource_reservation_notice), style = MaterialTheme.typography.bodySmall)
        }
        if (memberships.isNotEmpty()) {
            Choices(stringResource(R.string.use_membership), listOf(null) + memberships, { it?.id == membership }, {
                it?.let { benefit -> "${stringResource(R.string.membership_option)}: ${benefit.name} (${benefit.remaining})" }
                    ?: stringResource(R.string.no_membership)
            }) { membershipId = it?.id }
        }
        Choices(stringResource(R.string.notification_channels), listOf("email", "sms", "push"), { it in channels }, {
            stringResource(
                when (it) {
                    "email" -> R.string.email
                    "sms" -> R.string.sms
                    else -> R.string.push
                },
            )
        }) { channels = if (it in channels) channels - it else channels + it }
        Text(stringResource(R.string.reminder_schedule), style = MaterialTheme.typography.titleSmall)
        // Validity is checked on rules[index], the same reminder with the booking's channels
        // applied.
        reminders.forEachIndexed { index, rule ->
            ReminderRow(rule, NativePolicies.validReminder(rules[index]), { changed ->
                reminders = reminders.mapIndexed { i, it -> if (i == index) changed else it }
            }) { reminders = reminders.filterIndexed { i, _ -> i != index } }
        }
        // A new reminder starts at 60 minutes with no channels of its own; the booking's channels
        // are applied through rules.
        OutlinedButton({ reminders = reminders + ReminderDraft(60, "minutes", emptySet()) }, content = NativeFeatureLabels.addReminderLabel)
        CheckRow(stringResource(R.string.group_booking), group) { group = it }
        if (group) {
            Text(stringResource(R.string.group_explanation), style = MaterialTheme.typography.bodySmall)
            Field(groupName, { groupName = it }, groupNameLabel)
            Text(stringResource(R.string.group_birth_dates_notice), style = MaterialTheme.typography.bodySmall)
            guests.forEachIndexed { index, guest ->
                key(guest.key) {
                    // Numbering starts at 2 because the booker is participant 1.
                    GuestForm(model, index + 2, guest, branch?.id, services, date ?: today, today, { changed ->
                        guests = guests.map { if (it.key == changed.key) changed else it }
                    }) { guests = guests.filter { it.key != guest.key } }
                }
            }
            OutlinedButton({
                // A new key is one above the largest, so keys stay unique after removals: keys 1
                // and 3 give 4. The new guest starts with the booker's service.
                guests = guests + GroupParticipantDraft((guests.maxOfOrNull { it.key } ?: 0) + 1, serviceId = service?.id)
            }, content = addParticipantLabel)
        }
        Text(stringResource(R.string.time), style = MaterialTheme.typography.titleSmall)
        if (group) Text(stringResource(R.string.group_permitted_times), style = MaterialTheme.typography.bodySmall)
        // A date picked in the time picker is written back into the date field.
        AppointmentTimePicker(model, query, time, { dateText = it.toString() }) { time = it }
        CheckRow(stringResource(R.string.add_calendar_after_booking), addCalendar) { addCalendar = it }
        Button(
            onClick = {
                val selected = time
                if (query != null && branch != null && service != null && date != null && selected != null) {
                    // Set before booking so the LaunchedEffect sees it when createdAppointment
                    // changes.
                    calendarPending = addCalendar
                    // Email is sent only for a new guest, and the group name and guests only with
                    // group booking on.
                    model.book(
                        branch.id, service.id, barberId, date, selected, dateOfBirth, channels, emptyList(),
                        customer?.name ?: customerName, if (customer == null) customerEmail else "", customer?.id, membership,
                        if (group) groupName else "", if (group) guests else emptyList(), chosenResources, rules,
                        customerPhone, guestConsent, query,
                    )
                }
            },
            enabled = canBook,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(if (group) R.string.confirm_group else R.string.confirm_booking)) }
    }
}

/** One guest of a group booking: who they are, their date of birth, service and barber. */
@Composable
private fun GuestForm(
    model: PortalViewModel,
    number: Int,
    guest: GroupParticipantDraft,
    branchId: Long?,
    services: List<Service>,
    targetDate: LocalDate,
    today: LocalDate,
    onChange: (GroupParticipantDraft) -> Unit,
    onRemove: () -> Unit,
) {
    // Shows the participant number passed in by the caller.
    Text(stringResource(R.string.participant_number, number), style = MaterialTheme.typography.titleSmall)
    Field(guest.name, { onChange(guest.copy(name = it)) }, guestNameLabel)
    Field(guest.email, { onChange(guest.copy(email = it)) }, guestEmailLabel, type = KeyboardType.Email)
    Field(guest.phone, { onChange(guest.copy(phone = it)) }, guestPhoneLabel, type = KeyboardType.Phone)
    DateOfBirthField(guest.dateOfBirth, { onChange(guest.copy(dateOfBirth = it)) }, targetDate, today, optional = true)
    Choices(stringResource(R.string.service), services, { it.id == guest.serviceId }, {
        it.selectionLabel(model.portal.currency, model.locale)
    }) { onChange(guest.copy(serviceId = it.id, staffId = null)) }
    // Barbers are limited to the branch and the guest's chosen service.
    val barbers = model.portal.staff.filter { staff -> staff.branchId == branchId && staff.serviceIds.any { it == guest.serviceId } }
    Choices(stringResource(R.string.barber), listOf(null) + barbers, { it?.id == guest.staffId }, {
        it?.name ?: stringResource(R.string.any_barber)
    }) { onChange(guest.copy(staffId = it?.id)) }
    OutlinedButton(onRemove, content = removeParticipantLabel)
}

/** A reminder rule's value and unit, with its remove button. */
@Composable
internal fun ReminderRow(rule: ReminderDraft, valid: Boolean, onChange: (ReminderDraft) -> Unit, onRemove: () -> Unit) {
    val units = mapOf("minutes" to R.string.minutes, "hours" to R.string.hours, "days" to R.string.days)
    // A value of 0 or less shows as empty, and text that is not a number is stored as 0.
    OutlinedTextField(
        rule.value.takeIf { it > 0 }?.toString().orEmpty(),
        { onChange(rule.copy(value = it.toIntOrNull() ?: 0)) },
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(units.getValue(rule.unit))) },
        supportingText = if (valid) null else {
            { Text(stringResource(R.string.reminder_value_limit)) }
        },
        isError = !valid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    // Unit chips with no title; the unit is changed in the same rule.
    Choices(null, units.keys.toList(), { it == rule.unit }, { stringResource(units.getValue(it)) }) {
        onChange(rule.copy(unit = it))
    }
    TextButton(onRemove, content = NativeFeatureLabels.removeReminderLabel)
}

/** Chips for options under an optional title; the caller decides what a click selects. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(title: String?, options: List<T>, selected: (T) -> Boolean, label: @Composable (T) -> String, onClick: (T) -> Unit) {
    // A null title draws no heading.
    title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
    // Chips wrap onto further lines when they do not fit.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected(option), { onClick(option) }, label = { Text(label(option)) })
        }
    }
}

@Composable
internal fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, and the Checkbox gets no handler of its own so there is only one
    // click target.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, null)
        Text(text)
    }
}
