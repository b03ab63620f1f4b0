package com.ixtazo.mobile

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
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

class PortalViewModel(
    application: Application,
    internal val session: SecureSession,
    internal val agendaRevisions: AgendaRevisions,
    private val workspaceSelection: WorkspaceSelection,
    private val preferenceWrites: Mutex,
    internal val sessionBoundary: SessionBoundary,
) : AndroidViewModel(application) {
    private var configurationJob: Job? = null
    private var preferenceJob: Job? = null

    fun selectWorkspaceTab(
        index: Int,
        persist: Boolean,
    ) {
        val selected = workspaceSelection.choose(index) ?: return
        // The tab changes locally even when the write is skipped; a null from choose leaves both
        // unchanged.
        workspaceTab = index
        if (!persist) return
        val account = PreferenceAccount(server, portal.userId)
        // Account, token and language are captured now, so a delayed write never picks up a later
        // session's values. Without a token nothing is persisted.
        val credential = session.token() ?: return
        val language = locale
        preferenceJob?.cancel()
        preferenceJob = viewModelScope.launch {
            // A newer selection cancels this job while it waits.
            delay(200)
            // The lock keeps preference PATCHes one at a time, so an older response cannot be
            // confirmed after a newer one.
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
                    workspaceSelection.confirm(
                        selected,
                        response.optJSONObject("preferences")
                            ?.optJSONObject("android.workspace")
                            ?.optString("tab"),
                    )
                    // Only the unsaved-preferences notice is cleared; other feedback stays.
                    if (feedback?.body == R.string.view_preferences_unsaved) {
                        feedback = null
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Errors from a session that has since ended must not mark the selection
                    // unconfirmed or show feedback to the new account.
                    if (signedIn && server == account.server &&
                        portal.userId == account.userId && session.token() == credential) {
                        workspaceSelection.unconfirmed(selected)
                        val message = when {
                            // Order matters: 401 and 403 are matched before the general 4xx case.
                            // Non-4xx failures, including network errors, give save_unconfirmed.
                            error is ApiFailure && error.status == 401 ->
                                R.string.sign_in_required
                            error is ApiFailure && error.status == 403 ->
                                R.string.access_restricted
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
        // The pending write is cancelled first so the old account's tab is never sent.
        preferenceJob?.cancel()
        workspaceSelection.clear()
        workspaceTab = 0
    }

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
        // A failure here is ignored so the rest of the account reset still runs.
        try {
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
        if (pushReady || session.pushEnabled) PushRuntime.disable(application)
        session.pushDeviceId = 0
        session.userId = 0
        session.firebaseOptions = ""
        pushReady = false
    }

    internal fun invalidateSession() {
        sessionBoundary.reset(server) { clearAccountData() }
        PushRuntime.disable(getApplication<Application>())
        session.pushDeviceId = 0
        pushReady = false
        session.clearToken()
        session.clearSocial()
        signedIn = false
    }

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
            HistoryWindow(
                page = meta?.optInt("page", 1)?.coerceIn(1, 100_000) ?: 1,
                lastPage = meta?.optInt("last_page", 1) ?: 1,
                perPage = meta?.optInt("per_page", 25)?.coerceIn(1, 100) ?: 25,
                search = meta?.optString("search").orEmpty(),
            )
        }
        val request_ = NativeHistory.refreshPages(windows)
        val accumulated = NativeHistory.kinds.associateWith { mutableListOf<JSONObject>() }
        val meta = JSONObject()
        var result: JSONObject? = null
        request_.forEach { pages ->
            val active = buildMap {
                // Page 1 is always fetched. Later pages are fetched only up to the last_page
                // reported earlier in this refresh. For example, last_page 3 allows pages 2 and 3,
                // but not 4.
                pages.forEach { (kind, page) ->
                    if (page == 1 || page <= (meta.optJSONObject(kind)?.optInt("last_page", 1) ?: 1)) put(kind, page)
                }
            }
            if (active.isEmpty()) return@forEach
            // A search of "a b" gives "payments_page=2&payments_search=a+b".
            val query = active.entries.joinToString("&") { (kind, page) ->
                "${kind}_page=$page&${kind}_search=${
                    URLEncoder.encode(windows.getValue(kind).search, "UTF-8")
                }"
            }
            val response = try {
                // The payments page size is sent for every kind.
                api.request("GET", "billing/overview?$query&per_page=${windows.getValue("payments").perPage}")
            } catch (error: Exception) {
                if (error is ApiFailure && error.status == 401 &&
                    sessionBoundary.accepts(request) && session.token() == credential
                ) {
                    invalidateSession()
                }
                throw error
            }
            // A response from an ended or changed session abandons the whole refresh without
            // committing.
            if (!signedIn || !sessionBoundary.accepts(request) || session.token() != credential) return
            // The first response supplies the non-history fields of the result.
            if (result == null) result = response
            active.keys.forEach { kind ->
                accumulated.getValue(kind) += objects(response.optJSONArray(kind) ?: JSONArray())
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
            // The signed-in state and token are checked again at commit, since they may change
            // after the last response.
            sessionBoundary.commit(request) {
                if (signedIn && session.token() == credential) {
                    billing = page
                }
            }
        }
    }

}
