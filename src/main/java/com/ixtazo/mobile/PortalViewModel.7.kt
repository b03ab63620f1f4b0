package com.ixtazo.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PortalViewModel(application: Application) : AndroidViewModel(application) {
    private var confirmationJob: Job? = null

    private val timeRequests = AppointmentTimeRequests(::storedRevision, ::saveFailedRevision)

    private val confirmationRequests = ConfirmationRequests(::storedRevision, ::saveFailedRevision)

    private val session = SecureSession(getApplication())

    fun renewMembership(id: Long, accountId: Long) = perform(R.string.payment_unconfirmed, true, R.string.payment_unconfirmed) {
        val membershipItem = portal.memberships.find { it.id == id }
        val expected = membershipItem?.expiresAt
        val currentRevision = failedRevision(id = id)
        // The key input joins id, account, current expiry and failed revision, so a repeat of the
        // same renewal yields the same input, while a new expiry or revision yields a new one.
        checkoutResponse(api().request("POST", "billing/memberships/$id/renew", JSONObject().put("merchant_account_id", accountId).put("idempotency_key", session.checkoutKey("renew:$id:$accountId:$expected:$currentRevision"))))
    }

    fun cancelMembership(id: Long, immediate: Boolean) = perform(R.string.unable_save, true) {
        confirmedWithRefresh({ cancelMembershipRequest(id, immediate) }, ::refreshAfterCancel)
        feedback = Feedback(R.string.changes_saved, saved = true)
    }

    internal fun findTimes(query: AppointmentTimeQuery, alternativeFrom: LocalDate? = null) {
        if (busy) return
        clearSlots()
        val owner = PreferenceAccount(server, portal.userId)
        val request = timeRequests.begin(owner, query)
        // Token and language are read once here, so the whole search uses the values current when
        // it started.
        val token = session.token()
        val language = locale
        val client = Api(server, { language }, { token })
        perform(R.string.connection_problem) {
            loadTimes(client, query, alternativeFrom, request)
        }
    }

    internal fun timeOwner() = PreferenceAccount(server, portal.userId)

    internal fun suggestedTime(pending: PendingAppointmentSuggestion, query: AppointmentTimeQuery?) =
        confirmedSuggestedTime(pending, confirmedTimes, timeOwner(), query)

    internal fun availabilityFor(query: AppointmentTimeQuery?) = confirmedTimes?.takeIf { it.matches(timeOwner(), query) }?.availability

    internal fun timesFor(query: AppointmentTimeQuery?) = confirmedTimes?.takeIf { it.matches(timeOwner(), query) }?.slots.orEmpty()

    internal fun timesConfirmed(query: AppointmentTimeQuery?) = confirmedTimes?.matches(timeOwner(), query) == true

    internal fun permitsTime(query: AppointmentTimeQuery?, time: String?) = confirmedTimes?.permits(timeOwner(), query, time) == true

    internal fun scheduleCanSave(changed: Boolean, query: AppointmentTimeQuery?, time: String?) =
        appointmentScheduleCanSave(changed, confirmedTimes, timeOwner(), query, time)

    fun clearSlots() {
        timeRequests.invalidate()
        confirmedTimes = null
        timeSelectionRevision += 1
    }

    internal fun showConfirmation(appointments: List<Appointment>) {
        // An empty list leaves any existing confirmation untouched.
        if (appointments.isEmpty()) return
        dismissConfirmation()
        confirmation = ConfirmationBatch(
            owner = PreferenceAccount(server, portal.userId),
            rows = appointments.distinctBy { it.id }.map(::ConfirmationRow)
        )
        refreshConfirmation()
    }

    private fun showConfirmationFor(json: JSONObject) {
        val ids = json.optJSONArray("appointments")?.objects()?.map { it.optLong("id") }
            ?: listOfNotNull(json.optJSONObject("appointment")).map { it.optLong("id") }
        // optLong gives 0 for a missing id, so non-positive ids are discarded. A single
        // "appointment" object is used only when no array is present.
        showConfirmation(portal.appointments.filter { it.id in ids.filter { id -> id > 0 } })
    }

    internal fun dismissConfirmation() {
        confirmationRequests.invalidate()
        confirmationJob?.cancel()
        confirmationJob = null
        confirmation = null
        confirmationBusy = false
    }

    private fun currentConfirmation(request: ConfirmationRequest) =
        confirmationRequests.accepts(request, PreferenceAccount(server, portal.userId)) && confirmation?.owner == request.owner

    private fun updateConfirmation(
        request: ConfirmationRequest,
        appointmentId: Long,
        row: ConfirmationRow,
        changed: Boolean = false
    ) {
        // Replies for a superseded request or a different owner are dropped, never merged into the
        // shown batch.
        if (!currentConfirmation(request)) return
        confirmation = confirmation?.copy(
            rows = confirmation?.rows?.map { if (it.appointment.id == appointmentId) row else it }.orEmpty(),
            changed = (confirmation?.changed == true || changed)
        )
    }

    private suspend fun readConfirmationRows(request: ConfirmationRequest, client: Api) {
        request.appointmentIds.forEach { appointmentId ->
            if (!currentConfirmation(request)) return
            try {
                val row = withContext(Dispatchers.IO) {
                    readConfirmationRow(client, appointmentId)
                }
                updateConfirmation(request, appointmentId, row)
            } catch (error: Exception) {
                // A cancelled job must keep unwinding, so a dismissed batch stops here instead of
                // marking its row as failed.
                if (error is CancellationException) throw error
                // A 401 ends the session only while this batch is still current, so a late reply
                // for a dismissed or replaced batch cannot sign out the present account. The
                // return also skips the remaining rows.
                if (error is ApiFailure && error.status == 401 && currentConfirmation(request)) {
                    invalidateSession()
                    return
                }
                confirmation?.rows?.find { it.appointment.id == appointmentId }?.let {
                    updateConfirmation(request, appointmentId, it.copy(loading = false, failed = true))
                }
            }
        }
    }

}
