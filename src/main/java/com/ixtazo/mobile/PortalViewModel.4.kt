package com.ixtazo.mobile

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PortalViewModel(application: Application) : AndroidViewModel(application) {
    internal val session = SecureSession(application)
    internal val agendaRevisions = AgendaRevisions()
    private val appointmentLinks = AppointmentLinks()
    internal val sessionBoundary = SessionBoundary(session.server())
    private var pendingConnectionStrict = false

    internal fun notificationReadiness(): Map<String, ChannelReadiness> {
        val availability = configuration.optJSONObject("availability")
        val android = configuration.optJSONObject("android")
        val firebaseReady = android != null && android.optString("applicationId")?.startsWith("1:") == true &&
            android.optString("apiKey").isNotBlank()
        return listOf("email", "sms", "push").associateWith { channel ->
            val channelAvailability = availability?.optJSONObject(channel)
            // A missing "available" flag stays null rather than false, leaving the decision to
            // channelReadiness.
            var available = if (channelAvailability != null && channelAvailability.has("available")) {
                channelAvailability.optBoolean("available")
            } else {
                null
            }
            // Push cannot be offered without a usable Firebase configuration.
            if (channel == "push" && available == true && !firebaseReady) available = false
            NativePolicies.channelReadiness(
                available,
                channel != "push" || (
                    pushReady &&
                        PushRuntime.permission(getApplication<Application>())
                ),
            )
        }
    }

    fun clearFeedback() {
        feedback = null
    }

    fun localFailure(body: Int) {
        feedback = Feedback(com.ixtazo.mobile.R.string.check_entries, body = body)
    }

    fun language(value: String) {
        // Values outside these three tags are ignored without any feedback.
        if (value in setOf("en", "sr-Cyrl", "sr-Latn")) {
            locale = value
            session.setLocale(value)
            if (signedIn) refresh()
        }
    }

    fun configure(value: String, strict: Boolean = false) {
        if (busy) return
        try {
            val normalized = ServerAddress.normalize(value)
            // A connection that needs confirmation is parked along with its strict flag, and
            // confirmConnection resumes it.
            if (ConnectionPlan.needsConfirmation(ConnectionIdentity(server, session.token()), normalized)) {
                pendingConnection = normalized
                pendingConnectionStrict = strict
                return
            }
            connectVerified(normalized, strict)
        } catch (_: IllegalArgumentException) {
            feedback = Feedback(com.ixtazo.mobile.R.string.check_entries, body = com.ixtazo.mobile.R.string.invalid_server)
        }
    }

    fun openScanner() {
        if (!busy) {
            scanning = true
            feedback = null
        }
    }

    fun closeScanner() {
        scanning = false
    }

    fun scannedConnection(value: String) {
        // The scanner closes even when the code can't be parsed.
        closeScanner()
        try {
            configure(AppConnection.parse(value), strict = true)
        } catch (_: IllegalArgumentException) {
            feedback = Feedback(com.ixtazo.mobile.R.string.check_entries, body = com.ixtazo.mobile.R.string.invalid_qr)
        }
    }

    fun cancelConnection() {
        pendingConnection = null
    }

    fun confirmConnection() {
        val address = pendingConnection ?: return
        val strict = pendingConnectionStrict
        // Cleared before connecting, so a second confirm has nothing to act on.
        pendingConnection = null
        connectVerified(address, strict)
    }

    private fun connectVerified(address: String, strict: Boolean) {
        if (busy) return
        // The request, identity, push device and locale are captured before launching, so later
        // changes on the UI side don't affect this attempt.
        val request = sessionBoundary.request()
        val identity = ConnectionIdentity(server, session.token())
        val priorPushServer = identity.server
        val activePushDevice = session.pushDeviceId
        val activeLocale = locale
        busy = true
        feedback = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    var candidate = address
                    var reprobed = false
                    // The configuration is fetched at least twice. A pass whose requested address
                    // matches the reported server triggers one more fetch at the client's resolved
                    // server, and the second pass must agree on every address.
                    while (true) {
                        val client = Api(candidate, { activeLocale }, { "" })
                        val configurationResult = client.getClient("appointment-portal/configuration")
                        val configuration = configurationResult.payload
                        val probedServer = client.server
                        if (!reprobed && candidate == configurationResult.server) {
                            reprobed = true
                            candidate = probedServer
                            continue
                        }
                        // Any failed check throws. The catch below turns it into probe-failed
                        // feedback, but only while this request is still current.
                        check(candidate == configurationResult.server && candidate == probedServer)
                        // Unless strict, the final server must be the entered address or the
                        // server that already owned the push registration.
                        check(strict || candidate == address || candidate == priorPushServer)
                        check(configuration.optBoolean("enabled", false))
                        sessionBoundary.activate(candidate)
                        // Firebase options are written only after the boundary is activated for
                        // the candidate, and the request is checked again right after.
                        session.setFirebaseOptions(configuration.optJSONObject("android")?.toString().orEmpty())
                        check(sessionBoundary.accepts(request))
                        if (candidate == priorPushServer) {
                            PushRuntime.bind(getApplication<Application>(), activePushDevice)
                        }
                        // A superseded attempt ends silently, without feedback and without
                        // committing the server.
                        if (!sessionBoundary.accepts(request)) {
                            return@withContext
                        }
                        // The commit and its verification run under the session lock, so the
                        // request check, the state swap and the stored server stay consistent with
                        // one another.
                        synchronized(session) {
                            check(sessionBoundary.accepts(request))
                            sessionBoundary.commit(candidate) {
                                server = candidate
                                session.setServer(candidate)
                                signedIn = false
                                publicLoaded = false
                                publicLoading = true
                                calendarMonth = null
                            }
                            check(session.server() == candidate)
                        }
                        loadPublicData(request)
                        // Only the current request may clear the loading flag; a newer one owns it
                        // otherwise.
                        if (sessionBoundary.accepts(request)) publicLoading = false
                        return@withContext
                    }
                }
            } catch (exception: Exception) {
                // Cancellation is rethrown so that cancelling the coroutine is never reported as a
                // connection problem.
                if (exception is CancellationException) throw exception
                if (sessionBoundary.accepts(request)) {
                    feedback = Feedback(com.ixtazo.mobile.R.string.connection_problem, body = com.ixtazo.mobile.R.string.portal_probe_failed)
                }
            } finally {
                // Runs on success, silent return and failure alike, so the view model never stays
                // busy.
                busy = false
            }
        }
    }

    fun disconnectServer() {
        if (busy) return
        invalidateSession()
        // State is wiped inside the boundary reset for an empty server. The stored server is
        // cleared only afterwards.
        sessionBoundary.reset("") {
            refreshTicket.cancel()
            diagnosticsLoading = false
            session.clearToken()
            session.clearPushDevice()
            signedIn = false
            data = PortalData()
            appointments = emptyList()
            publicBranches = emptyList()
            publicServices = emptyList()
            publicSlots = emptyList()
            publicDates = emptyList()
            publicLoaded = false
            publicLoading = false
            calendarMonth = null
            accountDeleteAccepted = false
            appointmentLinks.stage(null)
        }
        session.setFirebaseOptions("")
        server = ""
        session.setServer("")
        feedback = null
    }

    fun login(email: String, password: String) = perform(com.ixtazo.mobile.R.string.sign_in_required) {
        api().login(email.trim(), password).also { session.saveToken(it.getString("token")) }
        signedIn = true
        refreshData()
        appointmentLinks.current()?.let(::loadAppointmentLink)
    }

    fun refresh() = perform(com.ixtazo.mobile.R.string.connection_problem) { refreshData() }

    fun calendar(date: LocalDate, branchId: Long, force: Boolean = false): Boolean {
        val window = AgendaWindow(branchId, date, locale)
        // The window is selected before the guards, so a rejected call still marks it as the one
        // wanted. The dirty check below then fetches it later.
        agendaRevisions.select(window)
        // Returns false when no fetch was started.
        if (!signedIn || busy || selectingAvatar || scanning || agendaRefreshing) return false
        val revision = agendaRevisions.request(window, force)
        val request = sessionBoundary.request()
        val token = session.token()
        val activeLocale = locale
        val client = Api(request.server, { activeLocale }, { token })
        agendaRefreshing = true
        viewModelScope.launch {
            try {
                val months = withContext(Dispatchers.IO) {
                    val calendar = client.getObject("portal/agenda", mapOf("branch_id" to branchId.toString(), "month" to date.toString()))
                    check(sessionBoundary.accepts(request) && session.token() == token)
                    check(calendar.optJSONObject("branch")?.optLong("id") == branchId)
                    check(agendaRevisions.current(window, revision))
                    calendar.getJSONArray("months")
                }
                // Checked again on the main thread, because the session or the selected window may
                // change after the IO block returns.
                if (sessionBoundary.accepts(request) && session.token() == token && agendaRevisions.selected(window)) {
                    data = data.copy(calendarMonths = months)
                }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                // The session is dropped only for a current request whose failure matches
                // shouldInvalidate.
                if (sessionBoundary.accepts(request) && AgendaRefresh.shouldInvalidate(exception.message)) {
                    refreshTicket.cancel()
                    invalidateSession()
                }
            } finally {
                agendaRefreshing = false
                agendaRevisions.finish(window, revision)
                // If the window became dirty while this fetch ran, it is fetched again without
                // force.
                if (sessionBoundary.accepts(request) && agendaRevisions.dirty(window, session.token())) {
                    calendar(window.month, window.branchId)
                }
            }
        }
        return true
    }

    fun register(name: String, email: String, password: String, confirmation: String) = perform(com.ixtazo.mobile.R.string.check_entries, true) {
        // The device name is capped at 60 characters of the model name.
        api().request("POST", "register", JSONObject().put("name", name.trim()).put("email", email.trim()).put("password", password).put("password_confirmation", confirmation).put("locale", locale).put("device_name", "Android " + Build.MODEL.take(60)), false).also { session.saveToken(it.getString("token")) }
        signedIn = true
        refreshData()
        appointmentLinks.current()?.let(::loadAppointmentLink)
    }

    fun forgot(email: String) = perform(com.ixtazo.mobile.R.string.connection_problem, true) {
        api().request("POST", "forgot", JSONObject().put("email", email.trim()), false)
        feedback = Feedback(com.ixtazo.mobile.R.string.changes_saved, body = com.ixtazo.mobile.R.string.recovery_sent, success = true)
    }

    fun resetPassword(email: String, token: String, password: String, confirmation: String) = perform(com.ixtazo.mobile.R.string.unable_save, true) {
        api().request("POST", "reset-password", JSONObject().put("email", email.trim()).put("token", token.trim()).put("password", password).put("password_confirmation", confirmation), false)
        feedback = Feedback(com.ixtazo.mobile.R.string.changes_saved, body = com.ixtazo.mobile.R.string.password_updated, success = true)
    }

}
