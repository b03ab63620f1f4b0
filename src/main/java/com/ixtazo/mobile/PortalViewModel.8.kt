package com.ixtazo.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PortalViewModel(application: Application) : AndroidViewModel(application) {
    private val confirmationRequests = ConfirmationRequests()

    private var confirmationJob: Job? = null

    // Re-reads the rows while a known row's receipt asks for a refresh, at most 20 times.
    private suspend fun pollConfirmation(request: ConfirmationRequest, client: Api) {
        repeat(20) {
            if (!currentConfirmation(request)) return
            val batch = confirmation ?: return
            val wait = batch.rows
                .filter { it.statusKnown }
                .mapNotNull { it.receipt?.refreshAfterSeconds }
                .minOrNull() ?: return
            // Waits for the smallest refreshAfterSeconds among known rows, in seconds: hints of 5
            // and 30 give a 5000 ms delay.
            delay(wait * 1000L)
            // Checked again after the wait because a newer refresh or retry may have begun during
            // it.
            if (!currentConfirmation(request)) return
            setConfirmationBusy(true)
            readConfirmationRows(request, client)
            if (currentConfirmation(request)) setConfirmationBusy(false)
        }
    }

    internal fun refreshConfirmation() {
        if (confirmationBusy) return
        val batch = confirmation ?: return
        // A batch owned by another account is dropped rather than refreshed.
        if (batch.owner != PreferenceAccount(server, portal.userId)) {
            dismissConfirmation()
            return
        }
        confirmationJob?.cancel()
        val request = confirmationRequests.begin(batch.owner, batch.rows.map { it.appointment.id })
        val client = api()
        setConfirmationBusy(true)
        confirmationJob = viewModelScope.launch {
            try {
                readConfirmationRows(request, client)
                if (currentConfirmation(request)) setConfirmationBusy(false)
                pollConfirmation(request, client)
            } finally {
                // Runs on error or cancellation too, but only for the current request, so a newer
                // job's busy flag is left alone.
                if (currentConfirmation(request)) setConfirmationBusy(false)
            }
        }
    }

    internal fun retryConfirmation(appointmentId: Long, channel: String) {
        if (confirmationBusy) return
        val batch = confirmation ?: return
        if (batch.owner != PreferenceAccount(server, portal.userId)) {
            dismissConfirmation()
            return
        }
        val row = batch.rows.firstOrNull { it.appointment.id == appointmentId && it.statusKnown } ?: return
        val receipt = row.receipt ?: return
        if (channel !in row.retryChannels()) return
        confirmationJob?.cancel()
        val request = confirmationRequests.begin(batch.owner, batch.rows.map { it.appointment.id })
        val client = api()
        // The row is marked unknown first, so polling ignores it and a second retry cannot find it
        // until a result arrives.
        updateConfirmation(request, appointmentId, row.copy(statusKnown = false))
        setConfirmationBusy(true)
        confirmationJob = viewModelScope.launch {
            try {
                try {
                    val response = withContext(Dispatchers.IO) {
                        retryConfirmationResponse(client, appointmentId, receipt, channel)
                    }
                    updateConfirmation(request, appointmentId, parseAppointmentConfirmation(response, appointmentId))
                } catch (error: Exception) {
                    // Cancellation from a newer refresh or retry is rethrown so it never marks the
                    // row as failed.
                    if (error is CancellationException) throw error
                    if (error is ApiFailure && error.status == 409) {
                        // The server reports that the confirmation changed meanwhile; take its state if readable.
                        if (error.response?.optString("error_id") == "confirmation_changed") {
                            val current = runCatching { parseAppointmentConfirmation(error.response, appointmentId) }.getOrNull()
                            // An unreadable server state falls back to the failed row.
                            updateConfirmation(request, appointmentId, current ?: row.copy(statusKnown = false, failed = true), changed = true)
                        } else {
                            updateConfirmation(request, appointmentId, row.copy(statusKnown = false, failed = true))
                        }
                    } else {
                        updateConfirmation(request, appointmentId, row.copy(statusKnown = false, failed = true))
                    }
                }
            } finally {
                if (currentConfirmation(request)) setConfirmationBusy(false)
            }
            // Outside the finally block, so polling starts only when the job was not cancelled.
            pollConfirmation(request, client)
        }
    }
}
