package com.ixtazo.mobile

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class PortalViewModel(application: Application) : AndroidViewModel(application) {
    private var appointmentLinkJob: Job? = null
    private var configurationJob: Job? = null
    private var confirmationJob: Job? = null
    private var pendingConnectionStrict = false
    private var preferenceJob: Job? = null
    private val session = SecureSession(application)
    var server by mutableStateOf(session.server); private set
    var locale by mutableStateOf(session.locale); private set
    var signedIn by mutableStateOf(session.token() != null); private set
    var portal by mutableStateOf(Portal())
        private set
    var busy by mutableStateOf(false)
        private set
    var feedback by mutableStateOf<Feedback?>(null)
        private set
    private var confirmedTimes by mutableStateOf<ConfirmedAppointmentTimes?>(null)
    internal var timeSelectionRevision by mutableIntStateOf(0)
        private set
    var createdAppointment by mutableStateOf<Appointment?>(null)
        private set
    var configuration by mutableStateOf(JSONObject())
        private set
    var billing by mutableStateOf(JSONObject())
        private set
    var browserUrl by mutableStateOf<String?>(null)
        private set
    var pendingAppointmentId by mutableStateOf<Long?>(null)
        private set
    /**
     * Push counts as ready only with a registered device id above zero and push enabled.
     */
    var pushReady by mutableStateOf(session.pushDeviceId > 0 && session.pushEnabled)
        private set
    var avatarRevision by mutableIntStateOf(0)
        private set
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
        private set
    private val agendaRevisions = AgendaRevisions()
    private val timeRequests = AppointmentTimeRequests()
    private val confirmationRequests = ConfirmationRequests()
    internal var confirmation by mutableStateOf<ConfirmationBatch?>(null); private set
    internal var confirmationBusy by mutableStateOf(false); private set
    private val appointmentLinks = AppointmentLinks()
    var agendaRefreshing by mutableStateOf(false)
        private set
    private var handledLink = ""
    private val workspaceSelection = WorkspaceSelection()
    private val preferenceWrites = Mutex()
    private val sessionBoundary = SessionBoundary(server)
    var workspaceTab by mutableIntStateOf(0)
        private set

    init {
        // Configuration needs a server, so a fresh install with no server set skips the load until
        // one is chosen.
        if (server.isNotBlank()) loadConfiguration()
        // The initial refresh runs only when a token is already stored.
        if (signedIn) refresh()
    }

    private fun api(): Api {
        // Locale and token are read once, when the client is created.
        val server = server
        val locale = locale
        val token = session.token()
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
        // The pending target is cleared only when the consumed identifier matches the stored link,
        // so a stale identifier leaves it in place.
        if (appointmentLinks.consume(identifier)) pendingAppointmentId = null
    }

    /** Merges an "appointments" list or a single "appointment" from a response into the portal state. */
    private fun mergeAppointments(response: JSONObject) {
        // With no "appointments" array, a single "appointment" is wrapped into a one-item list.
        // With neither, the list is empty and the portal's appointments stay as they were.
        val collection = response.optJSONArray("appointments") ?: JSONArray().also { list ->
            response.optJSONObject("appointment")?.let(list::put)
        }
        objects(collection).forEach { item ->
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
            // Staff ids are matched together with the branch, so the same staff id in another
            // branch is not used.
            if (item.optJSONObject("staff") == null) portal.staff.find {
                it.id == item.optLong("staff_id") && it.branchId == item.optLong("branch_id")
            }?.let { staff -> item.put("staff", JSONObject().put("name", staff.name)) }
            // A customer name is filled in only for the signed-in user's own appointments.
            if (item.optJSONObject("customer") == null && item.optLong("customer_id") == portal.userId) {
                item.put("customer", JSONObject().put("name", portal.userName))
            }
        }
        val loaded = parsePortal(JSONObject().put("appointments", collection)).appointments.map { appointment ->
            objects(collection).first { it.optLong("id") == appointment.id }.let { item ->
                val existing = portal.appointments.firstOrNull { it.id == appointment.id }
                // Responses that omit resources or reminder keys keep the values already held for
                // that appointment instead of clearing them.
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
        // Matching ids are replaced, and the loaded rows go to the end, so updated appointments
        // move after the rest.
        portal = portal.copy(appointments = portal.appointments.filterNot { existing ->
            loaded.any { it.id == existing.id }
        } + loaded)
    }

    /** Replaces the row with the same id in one billing list, keeping the other billing entries. */
    private fun mergeBillingRow(kind: String, row: JSONObject?) {
        if (row == null) return
        // A missing list is treated as empty, and a row whose id is not present is not appended.
        val rows = objects(billing.optJSONArray(kind) ?: JSONArray())
        // A new JSONObject instance is assigned because JSONObject has no structural equality, so
        // an in-place put would not be seen as a state change.
        billing = JSONObject(billing.toString()).put(
            kind,
            JSONArray(rows.map { if (it.optLong("id") == row.optLong("id")) row else it })
        )
    }

}
