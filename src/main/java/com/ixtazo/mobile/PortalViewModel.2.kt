package com.ixtazo.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PortalViewModel(application: Application) : AndroidViewModel(application) {

    internal val session = SecureSession(application)
    internal val agendaRevisions = AgendaRevisions()
    private val appointmentLinks = AppointmentLinks()
    private val workspaceSelection = WorkspaceSelection()
    internal val sessionBoundary = SessionBoundary()

    private fun loadAppointmentLink(request: AppointmentLinkRequest) {
        // Cancel the earlier link load so only the newest request can update state.
        appointmentLinkJob?.cancel()
        val attempt = sessionBoundary.request()
        val token = session.token()
        // Locale and token are captured once; the token is compared again after the call to detect
        // a changed session.
        val localeTag = locale
        val api = Api(
            attempt.server,
            localeProvider = { localeTag },
            tokenProvider = { token },
        )
        appointmentLinkJob = viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    api.request("GET", request.endpoint, null, true)
                }
                // Drop the result if the session or the link changed meanwhile.
                if (!signedIn || !sessionBoundary.accepts(attempt) || session.token() != token || !appointmentLinks.accepts(request)) return@launch
                mergeAppointments(response)
                pendingAppointmentId = request.id
            } catch (error: Exception) {
                // Rethrow cancellation so a superseded job ends quietly instead of showing a
                // connection error.
                if (error is CancellationException) throw error
                // Failures of a stale attempt or link are dropped, just like stale successes.
                if (!sessionBoundary.accepts(attempt) || session.token() != token || !appointmentLinks.accepts(request)) return@launch
                appointmentLinks.consume(request.id)
                pendingAppointmentId = null
                feedback = when {
                    // A 401 ends the session before the sign-in prompt is shown.
                    error is ApiFailure && error.status == 401 -> {
                        invalidateSession()
                        Feedback(R.string.sign_in_required, recovery = R.string.sign_in_recovery)
                    }
                    error is ApiFailure -> Feedback(when (error.status) {
                        403 -> R.string.access_restricted
                        else -> R.string.connection_problem
                    }, error.serverMessage)
                    else -> Feedback(R.string.connection_problem, recovery = R.string.connection_recovery)
                }
            }
        }
    }

    private fun loadConfiguration() {
        configurationJob?.cancel()
        val attempt = sessionBoundary.configurationRequest()
        val localeTag = locale
        val api = Api(
            attempt.session.server,
            localeProvider = { localeTag },
            tokenProvider = { null },
        )
        configurationJob = viewModelScope.launch {
            try {
                val branding = withContext(Dispatchers.IO) {
                    api.request("GET", "communications/branding", null, false)
                }
                // Branding only replaces the portal while signed out. If the attempt is no longer
                // current, the config is not fetched.
                if (!sessionBoundary.commit(attempt) {
                        if (!signedIn) portal = parsePortal(branding)
                    }) return@launch
                val config = withContext(Dispatchers.IO) {
                    api.request("GET", "communications/config", null, false)
                }
                sessionBoundary.commit(attempt) { applyConfiguration(config) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Failures leave the current state unchanged.
            }
        }
    }

    internal fun applyConfiguration(config: JSONObject) {
        configuration = config
        config.optJSONObject("android")
            ?.takeIf { it.optString("applicationId").startsWith("1:") }
            ?.let { PushRuntime.configure(getApplication(), it) }
    }

    internal fun refreshData() {
        var request = sessionBoundary.request()
        val token = session.token()
        val localeTag = locale
        val api = Api(
            request.server,
            localeProvider = { localeTag },
            tokenProvider = { token },
        )
        val response = api.bootstrap()
        val refreshedPortal = parsePortal(response)
        var refreshed = false
        sessionBoundary.commit(request) {
            // Leaving here keeps refreshed false, so no config or billing follows.
            if (!signedIn || session.token() != token) return@commit
            sessionBoundary.bindAccount(PreferenceAccount(request.server, refreshedPortal.userId), ::invalidateSession)
            // Old slots are cleared before the new portal replaces them.
            clearSlots()
            portal = refreshedPortal
            session.setUserId(refreshedPortal.userId)
            val account = PreferenceAccount(server, portal.userId)
            val preferences = response.optJSONObject("ui_preferences")
            val tab = preferences?.optJSONObject("android.workspace")?.optString("tab")
            workspaceTab = workspaceSelection.restore(account, tab)
            refreshed = true
        }
        if (!refreshed) return
        // Take a new request after the commit, so config and billing are checked against the
        // boundary as it stands now.
        request = sessionBoundary.request()
        agendaRevisions.invalidate()
        // A config failure is ignored and billing is still attempted.
        try {
            val config = api.request("GET", "communications/config", authenticated = false)
            sessionBoundary.commit(request) {
                if (session.token() == token) applyConfiguration(config)
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
        }
        // Billing runs only if this request is still accepted and the token is unchanged.
        if (!sessionBoundary.accepts(request) || session.token() != token) return
        try {
            refreshBilling()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
        }
    }

    private var configurationJob: Job? = null
    private var appointmentLinkJob: Job? = null
}
