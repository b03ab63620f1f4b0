/*
 * Keeps the Compose-observable state of a signed-in portal client and runs every server call that
 * changes it: connection setup, sign-in, configuration, appointments, reminders, confirmations,
 * billing, memberships and workspace preferences. Most calls first capture the server, locale and
 * token, plus a request from sessionBoundary. They build an Api from those values, do the work off
 * the main thread and apply the result only through sessionBoundary.commit or after accepts and a
 * token comparison. This lets a sign-out, server change or newer request discard late answers.
 * User actions go through perform, which refuses to start while busy is set. Confirmation, agenda,
 * time and appointment-link trackers each hold their own request so that stale work can be
 * recognised.
 */
package com.ixtazo.mobile

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.URISyntaxException
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coroutines are started in viewModelScope, whose default dispatcher is the main thread, so state
 * writes after withContext(Dispatchers.IO) land back on the main thread. Work that calls Api
 * directly without withContext runs wherever its caller runs.
 */
class PortalViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each Job field holds the latest launch of its kind. Starting a new one cancels the previous
     * one, and the clearing paths cancel them as well, so only one link load, configuration load,
     * confirmation read and preference write is in flight at a time.
     */
    private var appointmentLinkJob: Job? = null
    private var configurationJob: Job? = null
    private var confirmationJob: Job? = null
    /**
     * Set together with pendingConnection in configure and read only by confirmConnection, so a
     * confirmed address keeps the strictness it was scanned or typed with.
     */
    private var pendingConnectionStrict = false
    private var preferenceJob: Job? = null
    /**
     * Initial values of server, locale, signedIn and pushReady are read from this persisted
     * session, so a restarted view model resumes the stored connection and sign-in.
     */
    internal val session = SecureSession(application)
    var server by mutableStateOf(session.server); internal set
    var locale by mutableStateOf(session.locale); private set
    /**
     * A stored token alone counts as signed in; a rejected token is only noticed later, when a
     * request returns 401 and invalidateSession runs.
     */
    var signedIn by mutableStateOf(session.token() != null); private set
    var portal by mutableStateOf(Portal())
        internal set
    var busy by mutableStateOf(false)
        internal set
    var feedback by mutableStateOf<Feedback?>(null)
        internal set
    /**
     * Holds slot results together with the account and query they were loaded for; the accessors
     * near findTimes compare both before using them.
     */
    internal var confirmedTimes by mutableStateOf<ConfirmedAppointmentTimes?>(null)
    /**
     * Bumped by clearSlots each time the slots are discarded, so observers can reset a time picked
     * from an older list.
     */
    internal var timeSelectionRevision by mutableIntStateOf(0)
        private set
    var createdAppointment by mutableStateOf<Appointment?>(null)
        internal set
    var configuration by mutableStateOf(JSONObject())
        private set
    var billing by mutableStateOf(JSONObject())
        internal set
    var browserUrl by mutableStateOf<String?>(null)
        internal set
    var pendingAppointmentId by mutableStateOf<Long?>(null)
        private set
    /**
     * Both conditions are required: a registered device id above zero and push enabled in the
     * session.
     */
    var pushReady by mutableStateOf(session.pushDeviceId > 0 && session.pushEnabled)
        private set
    var avatarRevision by mutableIntStateOf(0)
        internal set
    var selectingAvatar by mutableStateOf(false)
        private set
    var scanning by mutableStateOf(false)
        private set
    var pendingConnection by mutableStateOf<String?>(null)
        private set
    var pdfDocument by mutableStateOf<NativeInvoiceDocument?>(null)
        private set
    var groupDetails by mutableStateOf(JSONObject())
        private set
    var agendaSyncFailed by mutableStateOf(false)
        internal set
    /**
     * Request trackers for the agenda, slot lookups and confirmation reads; each begin or request
     * call yields a token that later results are checked against.
     */
    internal val agendaRevisions = AgendaRevisions()
    internal val timeRequests = AppointmentTimeRequests()
    private val confirmationRequests = ConfirmationRequests()
    internal var confirmation by mutableStateOf<ConfirmationBatch?>(null); private set
    internal var confirmationBusy by mutableStateOf(false); private set
    private val appointmentLinks = AppointmentLinks()
    var agendaRefreshing by mutableStateOf(false)
        internal set
    /**
     * Last link string handled by the auth branch of handleLink. It is recorded before the host
     * and path are checked, so a repeat delivery of any such link is ignored.
     */
    private var handledLink = ""
    private val workspaceSelection = WorkspaceSelection()
    private val preferenceWrites = Mutex()
    /**
     * Built from the initial server. Its request() snapshots are carried through async work, and
     * commit or accepts decide whether a result still belongs to the current session.
     */
    internal val sessionBoundary = SessionBoundary(server)
    var workspaceTab by mutableIntStateOf(0)
        private set

    init {
        // Branding and communication settings can load without sign-in, so they are fetched
        // whenever a server is known. A bootstrap refresh follows only with a stored token.
        if (server.isNotBlank()) loadConfiguration()
        if (signedIn) refresh()
    }

    internal fun api(): Api {
        // Locale and token are read once, when the client is created.
        val server = server
        val locale = locale
        val token = session.token()
        // Because the lambdas return captured locals, a client made here keeps sending the old
        // locale and token even if language or session change while it is in use.
        return Api(server, { locale }, { token })
    }

    /** Cancels the link job and clears the pending appointment link state. */
    private fun clearAppointmentLinks() {
        appointmentLinkJob?.cancel()
        appointmentLinks.clear()
        pendingAppointmentId = null
    }

    /** Clears the pending appointment target once the link for this identifier is consumed. */
    fun consumeAppointmentLink(identifier: Long) {
        // The pending target is cleared only when consume reports that this identifier was the
        // link being tracked; a stale identifier leaves the newer target alone.
        if (appointmentLinks.consume(identifier)) pendingAppointmentId = null
    }

    /** Merges an "appointments" list or a single "appointment" from a response into the portal state. */
    internal fun mergeAppointments(response: JSONObject) {
        // A response carrying only "appointment" is wrapped into a one-element array; if neither
        // key is present the array is empty and the merge below changes nothing.
        val collection = response.optJSONArray("appointments") ?: JSONArray().also { list ->
            response.optJSONObject("appointment")?.let(list::put)
        }
        // The raw items are mutated in place, so parsePortal below sees the branch, service, staff
        // and customer objects filled in from already loaded portal rows.
        collection.objects().forEach { item ->
            // Fill in missing relationship objects from the rows already loaded in the portal.
            if (item.optJSONObject("branch") == null) portal.branches.find { it.id == item.optLong("branch_id") }
                ?.let { branch ->
                    item.put("branch", JSONObject()
                        .put("id", branch.id)
                        .put("name", branch.name)
                        .put("address", branch.address)
                        .put("timezone", branch.timezone))
                }
            if (item.optJSONObject("service") == null) portal.services.find { it.id == item.optLong("service_id") }
                ?.let { service -> item.put("service", JSONObject().put("name", service.name)) }
            // Staff rows are matched on both staff id and branch id, so the same person listed
            // under two branches resolves to the row of the appointment's branch.
            if (item.optJSONObject("staff") == null) portal.staff.find {
                it.id == item.optLong("staff_id") && it.branchId == item.optLong("branch_id")
            }?.let { staff -> item.put("staff", JSONObject().put("name", staff.name)) }
            // The customer name is filled in only for the signed-in user's own appointments; other
            // customers stay without a name object.
            if (item.optJSONObject("customer") == null && item.optLong("customer_id") == portal.userId) {
                item.put("customer", JSONObject().put("name", portal.userName))
            }
        }
        // Each parsed appointment is matched back to its raw item by id to learn which keys the
        // server sent. If an existing appointment 7 arrives without "resources", its previous
        // resources and resourceIds are kept; reminders are kept unless reminder_rules or
        // reminder_minutes is present.
        val loaded = parsePortal(JSONObject().put("appointments", collection)).appointments.map { appointment ->
            collection.objects().first { it.optLong("id") == appointment.id }.let { item ->
                val existing = portal.appointments.firstOrNull { it.id == appointment.id }
                if (existing != null) appointment.copy(
                    resources = if (item.has("resources")) appointment.resources else existing.resources,
                    resourceIds = if (item.has("resources")) appointment.resourceIds else existing.resourceIds,
                    reminders = if (item.has("reminder_rules") || item.has("reminder_minutes")) {
                        appointment.reminders
                    } else {
                        existing.reminders
                    }
                ) else appointment
            }
        }
        // Old entries whose ids were loaded are removed and the loaded ones appended, so an
        // updated appointment moves to the end of the list and no id appears twice.
        portal = portal.copy(appointments = portal.appointments.filterNot { existing ->
            loaded.any { it.id == existing.id }
        } + loaded)
    }

    /** Replaces the row with the same id in one billing list, keeping the other billing entries. */
    internal fun mergeBillingRow(kind: String, row: JSONObject?) {
        if (row == null) return
        val rows = (billing.optJSONArray(kind) ?: JSONArray()).objects()
        // Billing is rebuilt through a string round trip so a new object is assigned to the
        // Compose state. Only the row with a matching id is replaced; a row whose id is absent
        // from the list is not added.
        billing = JSONObject(billing.toString()).put(
            kind,
            JSONArray(rows.map { if (it.optLong("id") == row.optLong("id")) row else it })
        )
    }

    /**
     * Loads the appointment behind a deep link and makes it the pending target. Server, token and
     * locale are captured before launching, so the request keeps them even if the session changes
     * meanwhile.
     */
    private fun loadAppointmentLink(request: AppointmentLinkRequest) {
        appointmentLinkJob?.cancel()
        val attempt = sessionBoundary.request()
        val token = session.token()
        val localeTag = locale
        val api = Api(
            attempt.server,
            locale = { localeTag },
            token = { token },
        )
        appointmentLinkJob = viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    loadAppointmentLinkResponse(api, request)
                }
                // Drop the result if the session or the link changed meanwhile.
                if (!signedIn || !sessionBoundary.accepts(attempt) || session.token() != token || !appointmentLinks.accepts(request)) return@launch
                mergeAppointments(response)
                // The target is published only after the merge, so observers find the appointment
                // already in the portal when pendingAppointmentId changes.
                pendingAppointmentId = request.id
            } catch (error: Exception) {
                // Cancellation is rethrown so that a link replaced by a newer one is not reported
                // as a connection problem.
                if (error is CancellationException) throw error
                // A failure that belongs to an older session, token or link is dropped without
                // feedback; only the current link is consumed and its target cleared.
                if (!sessionBoundary.accepts(attempt) || session.token() != token || !appointmentLinks.accepts(request)) return@launch
                appointmentLinks.consume(request.id)
                pendingAppointmentId = null
                // A 401 signs the user out and asks for sign-in again, and a 403 shows access
                // restricted with the server's message. Other API statuses show a connection
                // problem with that message, and non-API errors show the generic recovery text.
                feedback = when {
                    error is ApiFailure && error.status == 401 -> {
                        invalidateSession()
                        Feedback(R.string.sign_in_required, body = R.string.sign_in_recovery)
                    }
                    error is ApiFailure -> Feedback(when (error.status) {
                        403 -> R.string.access_restricted
                        else -> R.string.connection_problem
                    }, error.serverMessage)
                    else -> Feedback(R.string.connection_problem, body = R.string.connection_recovery)
                }
            }
        }
    }

    /**
     * Loads branding first and communication settings second, both unauthenticated, under a
     * configuration request from sessionBoundary. When the first commit is refused, the second
     * request is never sent.
     */
    private fun loadConfiguration() {
        configurationJob?.cancel()
        val attempt = sessionBoundary.configurationRequest()
        val localeTag = locale
        val api = Api(
            attempt.session.server,
            locale = { localeTag },
            token = { null },
        )
        configurationJob = viewModelScope.launch {
            try {
                val branding = withContext(Dispatchers.IO) {
                    loadBrandingResponse(api)
                }
                if (!sessionBoundary.commit(attempt) {
                        // Branding replaces the portal only while signed out; a signed-in portal
                        // from bootstrap is left as it is.
                        if (!signedIn) portal = parsePortal(branding)
                    }) return@launch
                val config = withContext(Dispatchers.IO) {
                    loadCommunicationsConfigResponse(api)
                }
                // The configuration is applied through a second commit, so a session change during
                // the second request still discards it.
                sessionBoundary.commit(attempt) { applyConfiguration(config) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Failures leave the current state unchanged.
            }
        }
    }

    /**
     * Stores the configuration and hands the android block to PushRuntime only when its
     * applicationId starts with the prefix checked here; otherwise push is left unconfigured.
     */
    internal fun applyConfiguration(config: JSONObject) {
        configuration = config
        config.optJSONObject("android")
            ?.takeIf { it.optString("applicationId").startsWith("1:") }
            ?.let { PushRuntime.configure(getApplication(), it) }
    }

    /**
     * Calls Api directly without switching dispatcher, so callers run it off the main thread
     * inside perform actions. Errors from bootstrap reach the caller. Configuration and billing
     * errors after a successful bootstrap are swallowed except cancellation.
     */
    internal fun refreshData() {
        var request = sessionBoundary.request()
        val token = session.token()
        val localeTag = locale
        val api = Api(
            request.server,
            locale = { localeTag },
            token = { token },
        )
        val response = api.bootstrap()
        val refreshedPortal = parsePortal(response)
        var refreshed = false
        sessionBoundary.commit(request) {
            // Returning from commit leaves refreshed false, which stops every follow-up load
            // below.
            if (!signedIn || session.token() != token) return@commit
            sessionBoundary.bindAccount(PreferenceAccount(request.server, refreshedPortal.userId), ::invalidateSession)
            // Slots are cleared before the portal is replaced, so times confirmed against the old
            // data are not offered for the new one.
            clearSlots()
            portal = refreshedPortal
            session.userId = refreshedPortal.userId
            val account = PreferenceAccount(server, portal.userId)
            val preferences = response.optJSONObject("ui_preferences")
            val tab = preferences?.optJSONObject("android.workspace")?.optString("tab")
            // The stored tab from the "android.workspace" preference is passed through
            // workspaceSelection, which picks the index to show for this account; a missing tab
            // arrives as null.
            workspaceTab = workspaceSelection.restore(account, tab)
            refreshed = true
        }
        if (!refreshed) return
        // A fresh request is taken after the commit, so the follow-up loads are judged against the
        // boundary state that the bootstrap commit left.
        request = sessionBoundary.request()
        // Agenda revisions are invalidated once the new portal is in place, so the next calendar
        // call fetches again instead of trusting earlier revisions.
        agendaRevisions.invalidate()
        try {
            val config = api.request("GET", "communications/config", authenticated = false)
            sessionBoundary.commit(request) {
                if (session.token() == token) applyConfiguration(config)
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
        }
        // Billing is skipped if the session or token changed while the configuration was loading.
        if (!sessionBoundary.accepts(request) || session.token() != token) return
        try {
            refreshBilling()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
        }
    }

    /**
     * Shows the chosen tab at once and, when persist is set, saves it to the server after a 200 ms
     * pause. An index that workspaceSelection.choose rejects is ignored entirely.
     */
    fun selectWorkspaceTab(
        index: Int,
        persist: Boolean,
    ) {
        val selected = workspaceSelection.choose(index) ?: return
        workspaceTab = index
        if (!persist) return
        val account = PreferenceAccount(server, portal.userId)
        val credential = session.token() ?: return
        val language = locale
        preferenceJob?.cancel()
        preferenceJob = viewModelScope.launch {
            // A newer selection cancels this job while it waits.
            delay(200)
            // The mutex keeps two PATCH calls from overlapping when a newer selection starts while
            // an older write is already sending.
            preferenceWrites.withLock {
                // Skip the write if the account or session changed meanwhile.
                if (!signedIn || server != account.server ||
                    portal.userId != account.userId || session.token() != credential
                ) {
                    return@withLock
                }
                try {
                    val response = withContext(Dispatchers.IO) {
                        Api(account.server, { language }, { credential }).request(
                            "PATCH",
                            "preferences",
                            JSONObject().put(
                                "preferences",
                                JSONObject().put("android.workspace", JSONObject().put("tab", selected)),
                            ),
                        )
                    }
                    // The confirmation is checked against the tab the server echoes back under
                    // preferences, not only against what was sent.
                    workspaceSelection.confirm(
                        selected,
                        response.optJSONObject("preferences")
                            ?.optJSONObject("android.workspace")
                            ?.optString("tab"),
                    )
                    // Only the unsaved-preferences notice is cleared, so a different message shown
                    // meanwhile stays visible.
                    if (feedback?.body == R.string.view_preferences_unsaved) {
                        feedback = null
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Failure is reported only if the same account and token are still active;
                    // otherwise the error belongs to a previous session and is dropped.
                    if (signedIn && server == account.server &&
                        portal.userId == account.userId && session.token() == credential) {
                        workspaceSelection.unconfirmed(selected)
                        val message = when {
                            error is ApiFailure && error.status == 401 ->
                                R.string.sign_in_required
                            error is ApiFailure && error.status == 403 ->
                                R.string.access_restricted
                            // The branch order matters because 401 and 403 also fall in 400..499.
                            // A 422 shows unable_save, while a 500 or a network error shows
                            // save_unconfirmed.
                            error is ApiFailure && error.status in 400..499 ->
                                R.string.unable_save
                            else -> R.string.save_unconfirmed
                        }
                        if (error is ApiFailure && error.status == 401) invalidateSession()
                        feedback = Feedback(message, body = R.string.view_preferences_unsaved)
                    }
                }
            }
        }
    }

    private fun clearWorkspaceSelection() {
        // The pending write is cancelled first so a delayed PATCH cannot run after the selection
        // state is reset.
        preferenceJob?.cancel()
        workspaceSelection.clear()
        workspaceTab = 0
    }

    /**
     * Resets every piece of account-derived state, cancels account jobs and turns off push, but
     * leaves the token and signedIn untouched; invalidateSession handles those.
     */
    internal fun clearAccountData() {
        clearWorkspaceSelection()
        clearAppointmentLinks()
        configurationJob?.cancel()
        agendaRevisions.invalidate()
        portal = Portal()
        billing = JSONObject()
        groupDetails = JSONObject()
        configuration = JSONObject()
        pdfDocument = null
        val application = getApplication<Application>()
        try {
            // For each file the cache hands back, the read grant issued through the FileProvider
            // authority of the package name plus ".files" is revoked, so apps given an invoice
            // lose access.
            InvoiceCache.clear(application.cacheDir) { file ->
                application.revokeUriPermission(
                    FileProvider.getUriForFile(
                        application,
                        "${application.packageName}.files",
                        file,
                    ),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        } catch (error: Exception) {
            // Failures while clearing the invoice cache are ignored.
        }
        createdAppointment = null
        dismissConfirmation()
        clearSlots()
        browserUrl = null
        selectingAvatar = false
        avatarRevision = 0
        agendaSyncFailed = false
        agendaRefreshing = false
        // PushRuntime is disabled here only when push was ready or enabled; invalidateSession
        // disables it again without that condition.
        if (pushReady || session.pushEnabled) PushRuntime.disable(application)
        session.pushDeviceId = 0
        session.userId = 0
        session.firebaseOptions = ""
        pushReady = false
    }

    internal fun invalidateSession() {
        // Account data is cleared inside reset, and the token is cleared only afterwards. signedIn
        // becomes false last, after push and stored credentials are already gone.
        sessionBoundary.reset(server) { clearAccountData() }
        PushRuntime.disable(getApplication<Application>())
        session.pushDeviceId = 0
        pushReady = false
        session.clearToken()
        session.clearSocial()
        signedIn = false
    }

    /**
     * Reloads every billing history kind at the pages currently shown. It reads the page, last
     * page, page size and search of each kind from the previous history_meta, and errors propagate
     * to the caller after a possible sign-out.
     */
    private fun refreshBilling() {
        val request = sessionBoundary.request()
        val credential = session.token()
        val language = locale
        val api = Api(
            request.server,
            { language },
            { credential },
        )
        val windows = NativeHistory.kinds.associateWith { kind ->
            val meta = billing.optJSONObject("history_meta")?.optJSONObject(kind)
            // Missing meta falls back to page 1 of 1 with 25 rows. Page is clamped to 1..100000
            // and page size to 1..100, so a stored page size of 500 becomes 100.
            HistoryWindow(
                page = meta?.optInt("page", 1)?.coerceIn(1, 100_000) ?: 1,
                lastPage = meta?.optInt("last_page", 1) ?: 1,
                perPage = meta?.optInt("per_page", 25)?.coerceIn(1, 100) ?: 25,
                search = meta?.optString("search").orEmpty(),
            )
        }
        val pageRequests = NativeHistory.refreshPages(windows)
        val accumulated = NativeHistory.kinds.associateWith { mutableListOf<JSONObject>() }
        val meta = JSONObject()
        var result: JSONObject? = null
        pageRequests.forEach { pages ->
            val active = buildMap {
                pages.forEach { (kind, page) ->
                    if (page == 1 || page <= (meta.optJSONObject(kind)?.optInt("last_page", 1) ?: 1)) put(kind, page)
                }
            }
            // A batch where every kind was dropped sends no request.
            if (active.isEmpty()) return@forEach
            val query = active.entries.joinToString("&") { (kind, page) ->
                "${kind}_page=$page&${kind}_search=${
                    URLEncoder.encode(windows.getValue(kind).search, "UTF-8")
                }"
            }
            val response = try {
                // Page size is taken from the payments window and sent once for all kinds in the
                // query.
                api.request("GET", "billing/overview?$query&per_page=${windows.getValue("payments").perPage}")
            } catch (error: Exception) {
                // A 401 signs out only when the attempt is still current. The error is rethrown in
                // every case, so refreshData and checkoutResponse, which swallow it, decide what
                // happens next.
                if (error is ApiFailure && error.status == 401 &&
                    sessionBoundary.accepts(request) && session.token() == credential
                ) {
                    invalidateSession()
                }
                throw error
            }
            // A stale session discards everything gathered so far and leaves billing unchanged.
            if (!signedIn || !sessionBoundary.accepts(request) || session.token() != credential) return
            // The first response supplies the non-history fields of the final billing object;
            // later responses contribute only their history rows and meta.
            if (result == null) result = response
            active.keys.forEach { kind ->
                accumulated.getValue(kind) += (response.optJSONArray(kind) ?: JSONArray()).objects()
                // Meta is updated after every response, so later batches see the newest last_page
                // when filtering pages.
                meta.put(kind, response.optJSONObject("history_meta")?.optJSONObject(kind))
            }
        }
        result?.let { page ->
            NativeHistory.kinds.forEach { kind ->
                val seen = HashSet<Long>()
                page.put(
                    kind,
                    JSONArray(accumulated.getValue(kind).filter { seen.add(it.optLong("id")) }),
                )
            }
            page.put("history_meta", meta)
            // If no batch was sent, result stays null and billing is not replaced.
            sessionBoundary.commit(request) {
                if (signedIn && session.token() == credential) {
                    billing = page
                }
            }
        }
    }

    /**
     * Builds the readiness of the email, sms and push channels from the configuration. Server
     * availability is taken from availability.<channel>.available, or null when that key is
     * absent, and passed to NativePolicies with a local readiness flag.
     */
    internal fun notificationReadiness(): Map<String, ChannelReadiness> {
        val availability = configuration.optJSONObject("availability")
        val android = configuration.optJSONObject("android")
        // Push counts as configured only with an android block whose applicationId has the checked
        // prefix and whose apiKey is not blank.
        val firebaseReady = android != null && android.optString("applicationId").startsWith("1:") &&
            android.optString("apiKey").isNotBlank()
        return listOf("email", "sms", "push").associateWith { channel ->
            val channelAvailability = availability?.optJSONObject(channel)
            var available = if (channelAvailability != null && channelAvailability.has("available")) {
                channelAvailability.optBoolean("available")
            } else {
                null
            }
            // Push cannot be offered without a usable Firebase configuration.
            if (channel == "push" && available == true && !firebaseReady) available = false
            // The local flag is always true for email and sms. For push it needs a registered
            // device and the runtime permission, so push marked available by the server can still
            // be reported as not ready on this device.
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

    /**
     * Shows a check-entries error for validation done on the device, with the caller's message
     * resource as body.
     */
    fun localFailure(body: Int) {
        feedback = Feedback(R.string.check_entries, body = body)
    }

    fun language(value: String) {
        // Any other tag is ignored without feedback. An accepted tag is stored in the session and
        // triggers a bootstrap refresh so the portal text comes back in the new language.
        if (value in setOf("en", "sr-Cyrl", "sr-Latn")) {
            locale = value
            session.locale = value
            if (signedIn) refresh()
        }
    }

    /**
     * Normalises the typed address. When the change would replace the current server or session it
     * is held in pendingConnection for confirmation; otherwise it connects directly. An address
     * that normalize rejects shows invalid_server.
     */
    fun configure(value: String, strict: Boolean = false) {
        if (busy) return
        try {
            val normalized = ServerAddress.normalize(value)
            if (ConnectionPlan.needsConfirmation(ConnectionIdentity(server, session.token()), normalized)) {
                pendingConnection = normalized
                pendingConnectionStrict = strict
                return
            }
            connectVerified(normalized, strict)
        } catch (_: IllegalArgumentException) {
            feedback = Feedback(R.string.check_entries, body = R.string.invalid_server)
        }
    }

    fun openScanner() {
        // Ignored while an action runs; opening clears feedback so an older error does not sit
        // over the scanner.
        if (!busy) {
            scanning = true
            feedback = null
        }
    }

    fun closeScanner() {
        scanning = false
    }

    fun scannedConnection(value: String) {
        // The scanner closes before parsing, so an unreadable code closes it and shows invalid_qr.
        // Scanned addresses are always configured as strict.
        closeScanner()
        try {
            configure(AppConnection.parse(value), strict = true)
        } catch (_: IllegalArgumentException) {
            feedback = Feedback(R.string.check_entries, body = R.string.invalid_qr)
        }
    }

    fun cancelConnection() {
        pendingConnection = null
    }

    fun confirmConnection() {
        // The pending address is cleared before connecting; if a call is already busy,
        // connectVerified returns and the confirmed address is not retried.
        val address = pendingConnection ?: return
        val strict = pendingConnectionStrict
        pendingConnection = null
        connectVerified(address, strict)
    }

    /**
     * Runs the server probe on Dispatchers.IO with the identity, push device and locale captured
     * beforehand. Failure is reported only while the boundary still accepts the request, and busy
     * is reset in finally, including after cancellation.
     */
    private fun connectVerified(address: String, strict: Boolean) {
        if (busy) return
        val request = sessionBoundary.request()
        val identity = ConnectionIdentity(server, session.token())
        val activePushDevice = session.pushDeviceId
        val activeLocale = locale
        busy = true
        feedback = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    PortalViewModelConnectVerified(identity, address, strict, activeLocale, this@PortalViewModel, request, activePushDevice).run()
                }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                if (sessionBoundary.accepts(request)) {
                    feedback = Feedback(R.string.connection_problem, body = R.string.portal_probe_failed)
                }
            } finally {
                busy = false
            }
        }
    }

    fun disconnectServer() {
        if (busy) return
        // invalidateSession clears the session under the old server; the boundary is then reset
        // once more to an empty server with its own clearing step before the stored server is
        // erased.
        invalidateSession()
        sessionBoundary.reset("", PortalViewModelDisconnectServerClear(this))
        session.firebaseOptions = ""
        server = ""
        session.server = ""
        feedback = null
    }

    fun login(email: String, password: String) = perform(R.string.sign_in_required) {
        // Only the email is trimmed; the password is sent exactly as typed. The token is saved
        // before signedIn is set so the following refreshData finds it.
        api().login(email.trim(), password).also { session.saveToken(it.getString("token")) }
        signedIn = true
        refreshData()
        // A deep-linked appointment received while signed out is loaded only now, after the portal
        // exists to merge it into.
        appointmentLinks.current()?.let(::loadAppointmentLink)
    }

    fun refresh() = perform(R.string.connection_problem) { refreshData() }

    /**
     * Starts a background agenda sync for one branch and date and returns whether it was started.
     * A false result means it was refused by a guard or because no token is stored.
     */
    fun calendar(date: LocalDate, branchId: Long, force: Boolean = false): Boolean {
        val window = AgendaWindow(branchId, date, locale)
        // The window is selected before the guards, so a rejected call still marks it as the one
        // wanted; the next poll then fetches it.
        agendaRevisions.select(window)
        if (!signedIn || busy || selectingAvatar || scanning || agendaRefreshing) return false
        val revision = agendaRevisions.request(window, force)
        val request = sessionBoundary.request()
        val token = session.token() ?: return false
        val activeLocale = locale
        val client = Api(request.server, { activeLocale }, { token })
        // agendaRefreshing is raised here, and while it is set further calendar calls return
        // false; the sync is given the revision, request and token to judge whether its result is
        // still wanted.
        agendaRefreshing = true
        viewModelScope.launch {
            PortalViewModelCalendarSync(revision, this@PortalViewModel, request, token, client, branchId, window).run()
        }
        return true
    }

    fun register(name: String, email: String, password: String, confirmation: String) = perform(R.string.check_entries, true) {
        // The device name is "Android " plus at most 60 characters of the model; name and email
        // are trimmed, passwords are not.
        api().request("POST", "register", JSONObject().put("name", name.trim()).put("email", email.trim()).put("password", password).put("password_confirmation", confirmation).put("locale", locale).put("device_name", "Android " + Build.MODEL.take(60)), false).also { session.saveToken(it.getString("token")) }
        signedIn = true
        refreshData()
        appointmentLinks.current()?.let(::loadAppointmentLink)
    }

    fun forgot(email: String) = perform(R.string.connection_problem, true) {
        api().request("POST", "forgot", JSONObject().put("email", email.trim()), false)
        // The success notice is set only after the request returns; a failure is left to perform
        // with the check-entries title.
        feedback = Feedback(R.string.changes_saved, body = R.string.recovery_sent, success = true)
    }

    fun resetPassword(email: String, token: String, password: String, confirmation: String) = perform(R.string.unable_save, true) {
        api().request("POST", "reset-password", JSONObject().put("email", email.trim()).put("token", token.trim()).put("password", password).put("password_confirmation", confirmation), false)
        feedback = Feedback(R.string.changes_saved, body = R.string.password_updated, success = true)
    }

    /**
     * Sign-in through an external provider; its callback returns through handleLink.
     */
    fun social(provider: String) = perform(R.string.sign_in_required) { socialSignIn(provider) }

    /**
     * Routes app links: connect links go to the connection flow, and appointment links are queued.
     * Auth callbacks are exchanged for a token once they pass the checks. Links with any other
     * scheme are ignored.
     */
    fun handleLink(uri: Uri) {
        if (uri.scheme != "ixtazo") return
        if (uri.host == "connect") { scannedConnection(uri.toString()); return }
        if (uri.host == "appointment") {
            val id = uri.path?.trim('/')?.toLongOrNull()?.takeIf { it > 0L } ?: return
            val request = appointmentLinks.enqueue(id)
            pendingAppointmentId = null
            // The link is queued even when signed out; login, register and the social exchange
            // load it after sign-in.
            if (signedIn) loadAppointmentLink(request)
            return
        }
        if (uri.toString() == handledLink) return
        handledLink = uri.toString()
        if (uri.host != "auth" || uri.path != "/callback") return
        // The social callback is only accepted when it matches the server and request saved when sign-in started.
        val saved = session.social()?.let { try { JSONObject(it) } catch (e: Exception) { null } } ?: return
        val code = uri.getQueryParameter("code") ?: ""
        val requestId = uri.getQueryParameter("request_id") ?: ""
        // The callback must come for the server and request id stored when sign-in began, and the
        // code must be exactly 64 lowercase hex characters; anything else is ignored silently.
        if (saved.optString("server") != server || saved.optString("request_id") != requestId || !Regex("[a-f0-9]{64}").matches(code)) return
        perform(R.string.sign_in_required) {
            try {
                val result = api().request("POST", "social/exchange", JSONObject().put("request_id", requestId).put("code", code).put("code_verifier", saved.getString("verifier")).put("device_name", "Android ${Build.MODEL.take(60)}"), false)
                val token = result.getString("token")
                session.saveToken(token); signedIn = true; refreshData(); appointmentLinks.current()?.let { loadAppointmentLink(it) }
            } finally { session.clearSocial() }
        }
    }

    fun consumeBrowserUrl() { browserUrl = null }
    @Throws(IOException::class, URISyntaxException::class)
    fun image(path: String, authenticated: Boolean) = api().image(path, authenticated)
    fun invoice(id: Long) = perform(R.string.connection_problem) {
        // Server, token, locale and user are captured before the download so the result can be
        // checked against them afterwards.
        val request = sessionBoundary.request(); val token = session.token(); val language = locale; val userId = portal.userId
        val bytes = Api(request.server, { language }, { token }).invoice(id)
        // The document records server, generation and user id so useInvoiceIfCurrent can later
        // tell whether it still belongs to the active session.
        sessionBoundary.commit(request) { if (signedIn && session.token() == token && portal.userId == userId) pdfDocument = NativeInvoiceDocument(id, bytes, request.server, request.generation, userId) }
    }
    /**
     * Runs the action only if the document's server and generation still pass the boundary and the
     * same user is signed in; otherwise the action is skipped without notice.
     */
    fun useInvoiceIfCurrent(document: NativeInvoiceDocument, action: () -> Unit) {
        sessionBoundary.commit(SessionRequest(document.server, document.generation)) {
            if (signedIn && portal.userId == document.userId) action()
        }
    }
    fun consumePdf() { pdfDocument = null }
    /**
     * While selectingAvatar is set, calendar calls return false, so no agenda sync starts during
     * avatar selection.
     */
    fun beginAvatarSelection() { selectingAvatar = true }
    fun finishAvatarSelection() { selectingAvatar = false }
    fun uploadAvatar(bytes: ByteArray, mime: String) = perform(R.string.unable_save, true) {
        // The success notice is set only after confirmedWithRefresh returns; an exception leaves
        // the failure to perform.
        confirmedWithRefresh({ applyAvatar(bytes, mime) }, { reloadPortal() }); feedback = Feedback(R.string.changes_saved, success = true)
    }
    fun removeAvatar() = perform(R.string.unable_save, true) { confirmedWithRefresh({ removeAvatarRequest(this) }, { reloadPortal(this) }); feedback = Feedback(R.string.changes_saved, success = true) }
    /**
     * Not routed through perform, so busy is neither checked nor set; the callback result decides
     * both pushReady and the notice.
     */
    fun enablePush() = PushRuntime.enable(getApplication()) {
        pushReady = it; feedback = Feedback(if (it) R.string.changes_saved else R.string.connection_problem, body = if (it) R.string.push_ready else R.string.push_unavailable, success = it)
    }
    /**
     * The server registration is deleted first, and only for a positive device id. If that DELETE
     * throws, the local disable and reset below are skipped and perform reports the failure.
     */
    fun disablePush() = perform(R.string.unable_save, true) { if (session.pushDeviceId > 0L) api().request("DELETE", "push-devices/${session.pushDeviceId}"); PushRuntime.disable(getApplication()); session.pushDeviceId = 0L; pushReady = false; feedback = Feedback(R.string.changes_saved, success = true) }
    /**
     * Group details are emptied first so a previously opened group is not shown while the new one
     * loads.
     */
    fun loadGroup(groupId: Long) = perform(R.string.connection_problem) { groupDetails = JSONObject(); groupDetails = api().request("GET", "appointment-groups/$groupId") }

    internal fun editAppointment(appointment: Appointment, body: JSONObject, timeQuery: AppointmentTimeQuery? = null) = perform(R.string.unable_save, true, scheduleQuery = timeQuery) {
        confirmedWithRefresh({ editAppointmentPatch(appointment, body, timeQuery) }, { editAppointmentRefresh() }); feedback = Feedback(R.string.changes_saved, success = true)
    }

    /**
     * The inner call passes a Boolean first, which cannot match this method's Long parameter, so
     * it resolves to a different groupEdit and does not recurse.
     */
    internal fun groupEdit(groupId: Long, date: String, time: String, cancel: Boolean = false, timeQuery: AppointmentTimeQuery? = null) =
        perform(R.string.unable_save, true, scheduleQuery = timeQuery) { groupEdit(cancel, date, time, groupId) }

    internal fun addGroupParticipant(groupId: Long, body: JSONObject, timeQuery: AppointmentTimeQuery?) = perform(
        R.string.appointment_unconfirmed,
        mutation = true,
        uncertainTitle = R.string.appointment_unconfirmed,
        scheduleQuery = timeQuery
    ) {
        confirmedWithRefresh({ addGroupParticipantRequest(groupId, body) }, { addGroupParticipantRefresh() })
        feedback = Feedback(R.string.appointment_confirmed, body = R.string.group_participant_added, success = true)
    }

    fun removeGroupParticipant(groupId: Long, appointmentId: Long) = perform(R.string.save_unconfirmed, mutation = true) {
        confirmedWithRefresh({ removeGroupParticipantRequest(this, groupId, appointmentId) }, { refreshAfterChange(this) })
        feedback = Feedback(R.string.changes_saved, body = R.string.group_participant_cancelled, success = true)
    }

    fun reminders(appointment: Appointment, items: List<ReminderDraft>) = perform(R.string.unable_save, mutation = true) {
        confirmedWithRefresh({ saveRemindersRequest(this, appointment, items) }, { refreshData() })
        feedback = Feedback(R.string.changes_saved, success = true)
    }

    // Highest id among failed, cancelled or expired payments, optionally limited to one appointment or membership; 0 when none.
    private fun failedRevision(appointmentId: Long? = null, membershipId: Long? = null): Long = (billing.optJSONArray("payments") ?: JSONArray()).objects()
        .filter { it.optString("status") in setOf("failed", "cancelled", "expired") && (appointmentId == null || it.optLong("appointment_id") == appointmentId) && (membershipId == null || it.optLong("membership_id") == membershipId) }
        .maxOfOrNull { it.optLong("id") } ?: 0L

    /**
     * The idempotency key includes the highest failed payment id for this appointment. Repeating
     * the checkout reuses key "appointment:12:3:0" until payment 55 fails; after that it becomes
     * "appointment:12:3:55", so a fresh attempt is allowed.
     */
    fun billingCheckout(appointmentId: Long, accountId: Long) = perform(R.string.payment_unconfirmed, mutation = true, uncertainTitle = R.string.payment_unconfirmed) {
        checkoutResponse(api().request("POST", "billing/appointments/${appointmentId}/checkout", JSONObject().put("merchant_account_id", accountId).put("idempotency_key", session.checkoutKey("appointment:${appointmentId}:${accountId}:${failedRevision(appointmentId = appointmentId)}"))))
    }

    /**
     * Maps a checkout answer to feedback. A paid or failed status is final. Any other status opens
     * the hosted page, preferring browser_url over url, and asks the user to verify. Billing is
     * then refreshed, and errors from that refresh are ignored.
     */
    internal fun checkoutResponse(response: JSONObject) {
        val status = response.optJSONObject("payment")?.optString("status") ?: ""
        if (status == "paid") {
            feedback = Feedback(R.string.changes_saved, body = R.string.payment_paid, success = true)
        } else if (status in setOf("failed", "cancelled", "expired")) {
            feedback = Feedback(R.string.unable_save, body = R.string.payment_failed)
        } else {
            val checkout = response.optJSONObject("checkout"); val hosted = (checkout?.optString("browser_url") ?: "").ifBlank { checkout?.optString("url") ?: "" }
            if (hosted.isNotBlank()) browserUrl = HostedLink.safe(hosted)
            feedback = Feedback(R.string.payment_unconfirmed, body = R.string.payment_verify_notice)
        }
        try { refreshBilling() } catch (e: Exception) {}
    }

    fun reconcilePayment(id: Long) = perform(R.string.payment_unconfirmed, mutation = true, uncertainTitle = R.string.payment_unconfirmed) {
        val response = confirmedWithRefresh({ reconcilePaymentRequest(this, id) }, { refreshBilling() })
        val payment = response.optJSONObject("payment")
        // An unconfirmed refund balance takes precedence over the payment status and ends the
        // action early.
        if (payment != null && payment.optBoolean("refund_balance_unconfirmed")) {
            feedback = Feedback(R.string.payment_unconfirmed, body = R.string.refund_balance_unconfirmed)
            return@perform
        }
        val status = payment?.optString("status")
        feedback = when (status) {
            "paid" -> Feedback(R.string.changes_saved, body = R.string.payment_paid, success = true)
            "refunded" -> Feedback(R.string.changes_saved, body = R.string.payment_refunded, success = true)
            "partially_refunded" -> Feedback(R.string.changes_saved, body = R.string.payment_partial_refund, success = true)
            in setOf("failed", "cancelled", "expired") -> Feedback(R.string.unable_save, body = R.string.payment_failed)
            else -> Feedback(R.string.payment_unconfirmed, body = R.string.payment_verify_notice)
        }
    }

    fun cancelUnpaidRenewal(id: Long) = perform(R.string.payment_unconfirmed, mutation = true, uncertainTitle = R.string.payment_unconfirmed) {
        // The key depends only on the payment id, so every repeat of this cancellation sends the
        // same key.
        val response = api().request("POST", "billing/payments/${id}/cancel", JSONObject().put("idempotency_key", session.checkoutKey("cancel-unpaid-renewal:${id}")))
        // The refresh is best effort; the notice below depends only on the cancel response.
        try { refreshData() } catch (e: Exception) {}
        val status = response.optJSONObject("payment")?.optString("status")
        feedback = when (status) {
            "cancelled" -> Feedback(R.string.changes_saved, body = R.string.unpaid_renewal_cancelled, success = true)
            "paid" -> Feedback(R.string.changes_saved, body = R.string.payment_paid, success = true)
            else -> Feedback(R.string.payment_unconfirmed, body = R.string.payment_verify_notice)
        }
    }

    fun loadMoreBilling(kind: String) = perform(R.string.connection_problem) { loadMoreBillingPage(kind) }

    fun purchase(planId: Long, branchId: Long, barberId: Long?, accountId: Long, start: LocalDate, autoRenew: Boolean) = perform(R.string.payment_unconfirmed, mutation = true, uncertainTitle = R.string.payment_unconfirmed) {
        PurchaseMembership(planId, branchId, accountId, start, autoRenew, this, barberId).run()
    }

    /**
     * Passes mutation and the uncertain title positionally; the key combines the membership's
     * current expiry with the failed revision, so a renewal that moved expiresAt or a new failed
     * payment yields a new key.
     */
    fun renewMembership(id: Long, accountId: Long) = perform(R.string.payment_unconfirmed, true, R.string.payment_unconfirmed) {
        val expected = portal.memberships.find { it.id == id }?.expiresAt
        val currentRevision = failedRevision(membershipId = id)
        checkoutResponse(api().request("POST", "billing/memberships/$id/renew", JSONObject().put("merchant_account_id", accountId).put("idempotency_key", session.checkoutKey("renew:$id:$accountId:$expected:$currentRevision"))))
    }

    fun cancelMembership(id: Long, immediate: Boolean) = perform(R.string.unable_save, true) {
        confirmedWithRefresh({ PortalViewModelCancelMembershipRequest(this, id, immediate).run() }, { PortalViewModelCancelMembershipRefresh(this).run() })
        feedback = Feedback(R.string.changes_saved, success = true)
    }

    /**
     * Starts a slot lookup for the current account and query. Earlier slots and lookups are
     * cleared first, and the client uses the current server rather than a boundary request. The
     * request from timeRequests.begin lets loadTimes check whether its result is still wanted.
     */
    internal fun findTimes(query: AppointmentTimeQuery, alternativeFrom: LocalDate? = null) {
        if (busy) return
        clearSlots()
        val owner = PreferenceAccount(server, portal.userId)
        val request = timeRequests.begin(owner, query)
        val token = session.token()
        val language = locale
        val client = Api(server, { language }, { token })
        perform(R.string.connection_problem) {
            loadTimes(client, query, alternativeFrom, request)
        }
    }

    /**
     * Pairs the server with the user id so slots loaded for one account are never offered to
     * another on the same or a different server.
     */
    internal fun timeOwner() = PreferenceAccount(server, portal.userId)

    internal fun suggestedTime(pending: PendingAppointmentSuggestion, query: AppointmentTimeQuery?) =
        confirmedSuggestedTime(pending, confirmedTimes, timeOwner(), query)

    /**
     * Availability, slots and confirmation are returned only when confirmedTimes matches the
     * current owner and the given query; otherwise they read as absent, empty or false.
     */
    internal fun availabilityFor(query: AppointmentTimeQuery?) = confirmedTimes?.takeIf { it.matches(timeOwner(), query) }?.availability

    internal fun timesFor(query: AppointmentTimeQuery?) = confirmedTimes?.takeIf { it.matches(timeOwner(), query) }?.slots.orEmpty()

    internal fun timesConfirmed(query: AppointmentTimeQuery?) = confirmedTimes?.matches(timeOwner(), query) == true

    internal fun permitsTime(query: AppointmentTimeQuery?, time: String?) = confirmedTimes?.permits(timeOwner(), query, time) == true

    internal fun scheduleCanSave(changed: Boolean, query: AppointmentTimeQuery?, time: String?) =
        appointmentScheduleCanSave(changed, confirmedTimes, timeOwner(), query, time)

    fun clearSlots() {
        // Invalidating the tracker makes any lookup still running discard its answer instead of
        // refilling the list just cleared.
        timeRequests.invalidate()
        confirmedTimes = null
        timeSelectionRevision += 1
    }

    /**
     * Opens a confirmation panel for the given appointments, dropping repeated ids, and starts
     * reading their status at once. An empty list leaves any open panel as it is.
     */
    internal fun showConfirmation(appointments: List<Appointment>) {
        if (appointments.isEmpty()) return
        dismissConfirmation()
        confirmation = ConfirmationBatch(
            owner = PreferenceAccount(server, portal.userId),
            rows = appointments.distinctBy { it.id }.map(::ConfirmationRow)
        )
        refreshConfirmation()
    }

    internal fun showConfirmationFor(json: JSONObject) {
        val ids = json.optJSONArray("appointments")?.objects()?.map { it.optLong("id") }
            ?: listOfNotNull(json.optJSONObject("appointment")).map { it.optLong("id") }
        // Only positive ids already present in the portal are shown: a response with ids 4 and 0,
        // where the portal holds 4, gives one row.
        showConfirmation(portal.appointments.filter { it.id in ids.filter { id -> id > 0 } })
    }

    internal fun dismissConfirmation() {
        // Requests are invalidated before the job is cancelled, so code in the job that is still
        // running sees itself as stale.
        confirmationRequests.invalidate()
        confirmationJob?.cancel()
        confirmationJob = null
        confirmation = null
        confirmationBusy = false
    }

    /**
     * A request is current only if the tracker accepts it for the signed-in account and the panel
     * on screen belongs to the same owner.
     */
    private fun currentConfirmation(request: ConfirmationRequest) =
        confirmationRequests.accepts(request, PreferenceAccount(server, portal.userId)) && confirmation?.owner == request.owner

    private fun updateConfirmation(
        request: ConfirmationRequest,
        appointmentId: Long,
        row: ConfirmationRow,
        changed: Boolean = false
    ) {
        if (!currentConfirmation(request)) return
        // The changed flag is sticky: once any update sets it, later updates without it keep it
        // true.
        confirmation = confirmation?.copy(
            rows = confirmation?.rows?.map { if (it.appointment.id == appointmentId) row else it }.orEmpty(),
            changed = (confirmation?.changed == true || changed)
        )
    }

    /**
     * Reads rows one after another and stops as soon as the request is no longer current. A 401 on
     * a current request signs out and stops; any other failure marks that row as unknown with an
     * error.
     */
    private suspend fun readConfirmationRows(request: ConfirmationRequest, client: Api) {
        request.appointmentIds.forEach { appointmentId ->
            if (!currentConfirmation(request)) return
            try {
                val row = withContext(Dispatchers.IO) {
                    ConfirmationRowLoader(client, appointmentId).load()
                }
                updateConfirmation(request, appointmentId, row)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (error is ApiFailure && error.status == 401 && currentConfirmation(request)) {
                    invalidateSession()
                    return
                }
                confirmation?.rows?.find { it.appointment.id == appointmentId }?.let {
                    updateConfirmation(request, appointmentId, it.copy(statusKnown = false, statusError = true))
                }
            }
        }
    }

    // Re-reads the rows while a known row's receipt asks for a refresh, at most 20 times.
    private suspend fun pollConfirmation(request: ConfirmationRequest, client: Api) {
        repeat(20) {
            if (!currentConfirmation(request)) return
            val batch = confirmation ?: return
            // Only rows with a known status are polled. With refresh hints of 5 and 30 seconds it
            // waits 5 seconds, and when no row has a hint polling ends.
            val wait = batch.rows
                .filter { it.statusKnown }
                .mapNotNull { it.receipt?.refreshAfterSeconds }
                .minOrNull() ?: return
            delay(wait * 1000L)
            if (!currentConfirmation(request)) return
            confirmationBusy = true
            readConfirmationRows(request, client)
            if (currentConfirmation(request)) confirmationBusy = false
        }
    }

    /**
     * Starts a full read of the open panel followed by polling. It does nothing while a read runs,
     * and it closes the panel if it belongs to another account.
     */
    internal fun refreshConfirmation() {
        if (confirmationBusy) return
        val batch = confirmation ?: return
        if (batch.owner != PreferenceAccount(server, portal.userId)) {
            dismissConfirmation()
            return
        }
        confirmationJob?.cancel()
        val request = confirmationRequests.begin(batch.owner, batch.rows.map { it.appointment.id })
        val client = api()
        confirmationBusy = true
        confirmationJob = viewModelScope.launch {
            try {
                readConfirmationRows(request, client)
                // Busy is dropped before polling begins, so the user can retry or refresh during
                // the wait; pollConfirmation raises it again around each re-read.
                if (currentConfirmation(request)) confirmationBusy = false
                pollConfirmation(request, client)
            } finally {
                if (currentConfirmation(request)) confirmationBusy = false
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
        // A retry needs a row with a known status and a receipt, and the channel must be one the
        // row offers; otherwise the call does nothing.
        val row = batch.rows.firstOrNull { it.appointment.id == appointmentId && it.statusKnown } ?: return
        val receipt = row.receipt ?: return
        if (channel !in row.retryChannels()) return
        confirmationJob?.cancel()
        val request = confirmationRequests.begin(batch.owner, batch.rows.map { it.appointment.id })
        val client = api()
        // The row is shown as unknown while the retry runs, so its old status is not presented as
        // current.
        updateConfirmation(request, appointmentId, row.copy(statusKnown = false))
        confirmationBusy = true
        confirmationJob = viewModelScope.launch {
            try {
                try {
                    val response = withContext(Dispatchers.IO) {
                        retryConfirmationRequest(client, appointmentId, receipt, channel)
                    }
                    updateConfirmation(request, appointmentId, parseAppointmentConfirmation(response, appointmentId))
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    if (error is ApiFailure && error.status == 409) {
                        // The server reports that the confirmation changed meanwhile; take its state if readable.
                        if (error.response?.optString("error_id") == "confirmation_changed") {
                            val current = runCatching { parseAppointmentConfirmation(error.response, appointmentId) }.getOrNull()
                            updateConfirmation(request, appointmentId, current ?: row.copy(statusKnown = false, statusError = true), changed = true)
                        } else {
                            updateConfirmation(request, appointmentId, row.copy(statusKnown = false, statusError = true))
                        }
                    } else {
                        updateConfirmation(request, appointmentId, row.copy(statusKnown = false, statusError = true))
                    }
                }
            } finally {
                if (currentConfirmation(request)) confirmationBusy = false
            }
            // Polling resumes after the retry whether it succeeded or failed, and pollConfirmation
            // returns at once if the request is no longer current.
            pollConfirmation(request, client)
        }
    }

    /**
     * Sends the proposed reminder rules with branch, date and time to the server and returns its
     * preview as is. The appointment id is included only when editing an existing appointment.
     */
    fun reminderPreview(branchId: Long, date: LocalDate, time: String, rules: List<ReminderDraft>, appointmentId: Long?): JSONObject {
        val body = JSONObject()
            .put("branch_id", branchId)
            .put("date", date.toString())
            .put("time", time)
            .put("reminder_rules", JSONArray(rules.map { rule ->
                JSONObject().put("value", rule.value).put("unit", rule.unit).put("channels", JSONArray(rule.channels.toList()))
            }))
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
            bookAppointment(
                branch,
                service,
                staff,
                date,
                time,
                dateOfBirth,
                channels,
                reminders,
                resourceIds,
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
                notificationsEnabled = enabled,
                channels = channels,
                userPhone = phone,
                dateOfBirth = parseDateOfBirth(dateOfBirth),
            )
            feedback = Feedback(
                R.string.changes_saved,
                body = R.string.preferences_saved,
                success = true,
            )
        })

    fun status(appointment: Appointment, status: String) =
        perform(R.string.unable_save, mutation = true, action = {
            api().status(appointment.id, status)
            portal = portal.copy(
                appointments = portal.appointments.map {
                    if (it.id == appointment.id) it.copy(status = status) else it
                },
            )
            feedback = Feedback(
                R.string.changes_saved,
                body = R.string.status_saved,
                success = true,
            )
            // Refreshing from the server is best effort; the local update already applies.
            try {
                portal = parsePortal(api().bootstrap())
            } catch (e: Exception) {
            }
        })

    /**
     * Signs out on the server and always locally. Removing the push device is best effort, while a
     * failing logout request still reaches perform after invalidateSession has already cleared the
     * session in finally.
     */
    fun logout() =
        perform(R.string.connection_problem, action = {
            try {
                if (session.pushDeviceId > 0L) {
                    try {
                        api().request("DELETE", "push-devices/${session.pushDeviceId}")
                    } catch (e: Exception) {
                    }
                }
                api().logout()
            } finally {
                invalidateSession()
            }
        })

    /**
     * Common entry for user actions. It refuses to start while busy, captures account, token and
     * client, invalidates agenda revisions, raises busy and clears feedback. PerformRequest then
     * runs the action with these values; this method itself never lowers busy.
     */
    private fun perform(
        failureTitle: Int,
        mutation: Boolean = false,
        uncertainTitle: Int = R.string.save_unconfirmed,
        scheduleQuery: AppointmentTimeQuery? = null,
        action: suspend () -> Unit,
    ) {
        if (busy) return
        val scheduleAccount = PreferenceAccount(server, portal.userId)
        val currentToken = session.token()
        val currentApi = api()
        agendaRevisions.invalidate()
        busy = true
        feedback = null
        viewModelScope.launch {
            PerformRequest(scheduleQuery, scheduleAccount, this@PortalViewModel, currentToken, failureTitle, mutation, uncertainTitle, action, currentApi).run()
        }
    }
}
