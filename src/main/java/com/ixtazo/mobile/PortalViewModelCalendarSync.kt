/*
 * Fetches one branch's appointments for a date window on the IO dispatcher and applies them only
 * if the session captured at launch is still current and the revision tracker accepts the reply.
 * Errors set agendaSyncFailed, with feedback for 401 or 403. The refreshing flag is cleared on
 * every exit while the boundary still accepts the identity.
 */
package com.ixtazo.mobile

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Fetches calendar appointments off the main thread and commits only while the signed-in session is still current. */
internal class PortalViewModelCalendarSync(private val request: AgendaRequest, private val viewModel: PortalViewModel, private val identity: SessionRequest, private val token: String, private val client: Api, private val branchId: Long, private val window: AgendaWindow) {
    suspend fun run() {
        try {
            val encoded = URLEncoder.encode(request.revision, "UTF-8")
            val json = withContext(Dispatchers.IO) { calendarResult(client, branchId, window, encoded) }
            // The user may have signed out or switched session during the fetch, so a stale reply
            // is dropped without touching any state.
            if (!viewModel.signedIn || !viewModel.sessionBoundary.accepts(identity) || viewModel.session.token() != token) return
            if (!viewModel.agendaRevisions.accept(request, json.optString("revision"))) return
            if (!json.optBoolean("unchanged")) {
                // Before parsing, each returned row gets a branch object copied from the portal's
                // branch with this branchId. If no branch matches, the rows stay as returned.
                val appointments = parsePortal(JSONObject().put("appointments", (json.optJSONArray("appointments") ?: JSONArray()).also { rows -> rows.objects().forEach { value -> viewModel.portal.branches.find { it.id == branchId }?.let { branch -> value.put("branch", JSONObject().put("id", branch.id).put("name", branch.name).put("timezone", branch.timezone).put("address", branch.address)) } } })).appointments
                // Replace this branch's appointments inside the window with the fetched ones, keeping ids unique.
                val kept = viewModel.portal.appointments.filterNot { it.branchId == branchId && it.localDate() >= window.from && it.localDate() <= window.to }
                // distinctBy keeps the first occurrence, so a kept appointment wins over a fetched
                // one with the same id.
                viewModel.portal = viewModel.portal.copy(appointments = (kept + appointments).distinctBy { it.id })
            }
            viewModel.agendaSyncFailed = false
        } catch (error: Exception) {
            // Cancellation must propagate rather than count as a sync failure.
            if (error is CancellationException) throw error
            if (!viewModel.sessionBoundary.accepts(identity) || viewModel.session.token() != token) return
            viewModel.agendaSyncFailed = true
            when ((error as? ApiFailure)?.status) {
                401 -> {
                    viewModel.invalidateSession()
                    viewModel.feedback = Feedback(R.string.sign_in_required, null, R.string.sign_in_recovery)
                }
                403 -> viewModel.feedback = Feedback(R.string.access_restricted, (error as ApiFailure).serverMessage)
            }
        } finally {
            if (viewModel.sessionBoundary.accepts(identity)) viewModel.agendaRefreshing = false
        }
    }
}
