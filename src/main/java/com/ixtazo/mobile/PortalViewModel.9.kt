package com.ixtazo.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class PortalViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SecureSession(application)
    private val agendaRevisions = AgendaRevisions()

    fun reminderPreview(branchId: Long, date: LocalDate, time: String, rules: List<ReminderDraft>, appointmentId: Long?): JSONObject {
        val body = JSONObject()
            .put("branch_id", branchId)
            .put("date", date.toString())
            .put("time", time)
            .put("reminder_rules", JSONArray(rules.map { rule ->
                JSONObject().put("value", rule.value).put("unit", rule.unit).put("channels", JSONArray(rule.channels.toList()))
            }))
        // appointment_id is only sent when a value is given; otherwise the key is left out of the
        // body.
        appointmentId?.let { body.put("appointment_id", it) }
        return api().request("POST", "communications/reminder-preview", body)
    }

    internal fun book(
        branch: Long,
        service: Long,
        staff: Long,
        date: LocalDate,
        time: String,
        dateOfBirth: String,
        channels: Set<String>,
        reminders: List<Int>,
        customerName: String,
        customerEmail: String,
        customerId: Long?,
        membershipId: Long?,
        groupName: String,
        guests: List<GroupParticipantDraft>,
        resourceIds: Set<Long> = emptySet(),
        reminderRules: List<ReminderDraft> = emptyList(),
        customerPhone: String = "",
        guestConsent: Boolean = false,
        timeQuery: AppointmentTimeQuery? = null,
    ) =
        perform(R.string.appointment_unconfirmed, mutation = true, uncertainTitle = R.string.appointment_unconfirmed, scheduleQuery = timeQuery, action = {
            api().book(
                branch,
                service,
                staff,
                date,
                time,
                dateOfBirth,
                channels,
                reminders,
                resourceIds,
                this,
                customerId,
                customerPhone,
                guestConsent,
                reminderRules,
                customerName,
                customerEmail,
                membershipId,
                guests,
                groupName,
            )
        })

    /**
     * A blank date of birth is sent as JSON null rather than as an empty string.
     */
    fun preferences(enabled: Boolean, channels: Set<String>, phone: String = portal.userPhone, dateOfBirth: String = portal.dateOfBirth?.toString().orEmpty()) =
        perform(R.string.unable_save, mutation = true, action = {
            api().preferences(
                JSONObject()
                    .put("notifications_enabled", enabled)
                    .put("notification_channels", JSONArray(channels.toList()))
                    .put("locale", locale)
                    .put("phone", phone)
                    .put("date_of_birth", dateOfBirth.ifBlank { null } ?: JSONObject.NULL),
            )
            portal = portal.copy(
                customerEnabled = enabled,
                customerChannels = channels,
                userPhone = phone,
                dateOfBirth = parseDateOfBirth(dateOfBirth),
            )
            feedback = Feedback(
                R.string.changes_saved,
                detail = R.string.preferences_saved,
                success = true,
            )
        })

    fun status(appointment: Appointment, status: String) =
        perform(R.string.unable_save, mutation = true, action = {
            api().status(appointment.id, status)
            portal = portal.copy(
                appointments = portal.appointments.map {
                    // Only the appointment with the matching id gets the new status; the rest are
                    // kept as they are.
                    if (it.id == appointment.id) it.copy(status = status) else it
                },
            )
            feedback = Feedback(
                R.string.changes_saved,
                detail = R.string.status_saved,
                success = true,
            )
            // Refreshing from the server is best effort; the local update already applies.
            try {
                portal = parsePortal(api().bootstrap())
            } catch (e: Exception) {
            }
        })

    fun logout() =
        perform(R.string.connection_problem, action = {
            try {
                // A positive pushDeviceId is the only case that has a registered device to remove.
                if (session.pushDeviceId > 0L) {
                    // A failed device removal is ignored so that the server logout still runs.
                    try {
                        api().request("DELETE", "push-devices/${session.pushDeviceId}")
                    } catch (e: Exception) {
                    }
                }
                api().logout()
            } finally {
                // This runs even when the logout call throws, so the local session is always
                // cleared.
                invalidateSession()
            }
        })

    private fun perform(
        failureTitle: Int,
        mutation: Boolean = false,
        uncertainTitle: Int = R.string.save_unconfirmed,
        scheduleQuery: AppointmentTimeQuery? = null,
        action: suspend () -> Unit,
    ) {
        // A call made while another request is running is dropped, so two taps cannot send the
        // same change twice.
        if (busy) return
        // The account, token and API client are read here, before launching, so the request and
        // its callbacks use the session as it was when the call was made.
        val scheduleAccount = PreferenceAccount(server, portal.userId)
        val currentToken = session.token()
        val currentApi = api()
        // Cached agenda revisions are invalidated before any request starts.
        agendaRevisions.invalidate()
        busy = true
        feedback = null
        viewModelScope.launch {
            when (
                val result = performRequest(
                    scheduleQuery = scheduleQuery,
                    scheduleAccount = scheduleAccount,
                    viewModel = this@PortalViewModel,
                    token = currentToken,
                    failureTitle = failureTitle,
                    mutation = mutation,
                    uncertainTitle = uncertainTitle,
                    action = action,
                    callbackApi = currentApi,
                )
            ) {
                // Loaded and Unauthorized return early and skip the busy reset and feedback below.
                RequestResult.Loaded -> return@launch
                is RequestResult.Uncertain -> feedback = Feedback(
                    title = uncertainTitle,
                    detail = R.string.save_unconfirmed,
                    icon = R.drawable.ic_warning,
                )
                is RequestResult.Failed -> feedback = Feedback(title = failureTitle, detail = failureDetail(result.error))
                RequestResult.Unauthorized -> return@launch
            }
            busy = false
        }
    }

}
