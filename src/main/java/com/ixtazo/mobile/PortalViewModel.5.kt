package com.ixtazo.mobile

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject
import java.io.IOException
import java.net.URISyntaxException

// This file is an excerpt of PortalViewModel. It covers deep-link handling, invoice and avatar actions,
// push toggling, and appointment and group edits. The members below are declared in other parts of the class:
//   val server: String
//   val locale: String
//   var signedIn: Boolean (private set)
//   val portal: Portal
//   fun setFeedback(feedback: Feedback)
//   fun setBrowserUrl(s: String?)
//   private fun setPendingAppointmentId(l: Long?)
//   private fun setPushReady(z: Boolean)
//   private fun setSelectingAvatar(z: Boolean)
//   private fun setPdfDocument(document: NativeInvoiceDocument?)
//   private fun setGroupDetails(details: JSONObject)
//   fun api(): Api
//   private fun loadAppointmentLink(request: AppointmentLinkRequest)
//   fun refreshData()
//   fun scannedConnection(value: String)
//   internal fun addGroupParticipant(groupId: Long, body: JSONObject, timeQuery: AppointmentTimeQuery?)
//   fun perform(messageRes: Int, showError: Boolean = false, mode: Int = 0,
//               timeQuery: AppointmentTimeQuery? = null, action: suspend () -> Unit)
class PortalViewModel(application: Application) : AndroidViewModel(application) {
    private val store = EncryptedPreferences.open(application)
    private val session = SecureSession(store)
    private val appointmentLinks = AppointmentLinks(store)
    private var handledLink: String? = null
    private val sessionBoundary = SessionBoundary(store)

    fun social(provider: String) = perform(R.string.sign_in_required) { socialSignIn(provider) }

    fun handleLink(uri: Uri) {
        if (uri.scheme != "ixtazo") return
        if (uri.host == "connect") { scannedConnection(uri.toString()); return }
        if (uri.host == "appointment") {
            // Only a positive numeric id in the path is accepted. Anything else drops the link
            // silently.
            val id = uri.path?.trim('/')?.toLongOrNull()?.takeIf { it > 0L } ?: return
            val request = appointmentLinks.enqueue(id)
            // The request stays queued while signed out. The sign-in exchange picks it up again
            // through appointmentLinks.current().
            setPendingAppointmentId(null)
            if (signedIn) loadAppointmentLink(request)
            return
        }
        // Repeated delivery of the same link is ignored. This check only covers links that are
        // neither connect nor appointment, and any such link is recorded, even one that is not a
        // callback.
        if (uri.toString() == handledLink) return
        handledLink = uri.toString()
        if (uri.host != "auth" || uri.path != "/callback") return
        // The social callback is only accepted when it matches the server and request saved when sign-in started.
        val saved = session.social()?.let { try { JSONObject(it) } catch (e: Exception) { null } } ?: return
        val code = uri.getQueryParameter("code") ?: ""
        val requestId = uri.getQueryParameter("request_id") ?: ""
        // The code must be exactly 64 lowercase hex characters. The server and request_id must
        // both match the values saved when sign-in started.
        if (saved.optString("server") != server || saved.optString("request_id") != requestId || !Regex("[a-f0-9]{64}").matches(code)) return
        perform(R.string.sign_in_required) {
            try {
                // The device name is capped at "Android " plus 60 characters of the model.
                val result = api().request("POST", "social/exchange", JSONObject().put("request_id", requestId).put("code", code).put("code_verifier", saved.getString("verifier")).put("device_name", "Android ${Build.MODEL.take(60)}"), false)
                val token = result.getString("token")
                session.saveToken(token); signedIn = true; refreshData(); appointmentLinks.current()?.let { loadAppointmentLink(it) }
            } finally { session.clearSocial() }
        }
    }

    fun consumeBrowserUrl() = setBrowserUrl(null)
    @Throws(IOException::class, URISyntaxException::class)
    fun image(path: String, authenticated: Boolean) = api().image(path, authenticated)
    fun invoice(id: Long) = perform(R.string.connection_problem) {
        // The session, token, locale and user are captured before the download, so the request
        // keeps using them even if the session changes meanwhile.
        val request = sessionBoundary.request(); val token = session.token(); val accepted = locale; val userId = portal.userId
        val bytes = Api(request.server, { accepted }, { token }).invoice(id)
        // The PDF is shown only if the same session generation, token and user are still current
        // after the download.
        sessionBoundary.commit(request) { if (signedIn && session.token() == token && portal.userId == userId) setPdfDocument(NativeInvoiceDocument(id, bytes, request.server, request.generation, userId)) }
    }
    fun useInvoiceIfCurrent(document: NativeInvoiceDocument, action: () -> Unit) {
        // This re-checks the server and generation stored in the document, so an action on a PDF
        // from an earlier session is dropped.
        sessionBoundary.commit(SessionRequest(document.server, document.generation)) {
            if (signedIn && portal.userId == document.userId) action()
        }
    }
    fun consumePdf() = setPdfDocument(null)
    fun beginAvatarSelection() = setSelectingAvatar(true)
    fun finishAvatarSelection() = setSelectingAvatar(false)
    fun uploadAvatar(bytes: ByteArray, mime: String) = perform(R.string.unable_save, true) {
        confirmedWithRefresh(uploadAvatarAttempt(bytes, mime), uploadAvatarRecover()); setFeedback(Feedback(R.string.changes_saved, success = true))
    }
    fun removeAvatar() = perform(R.string.unable_save, true) { confirmedWithRefresh(removeAvatarAttempt(), removeAvatarRecover()); setFeedback(Feedback(R.string.changes_saved, success = true)) }
    fun enablePush() = PushRuntime.enable(getApplication()) {
        setPushReady(it); setFeedback(Feedback(if (it) R.string.changes_saved else R.string.connection_problem, detail = if (it) R.string.push_ready else R.string.push_unavailable, success = it))
    }
    /**
     * The server-side device is deleted only when an id was registered. The id is then reset to 0
     * so the delete is not repeated.
     */
    fun disablePush() = perform(R.string.unable_save, true) { if (session.pushDeviceId > 0L) api().request("DELETE", "push-devices/${session.pushDeviceId}"); PushRuntime.disable(getApplication()); session.pushDeviceId = 0L; setPushReady(false); setFeedback(Feedback(R.string.changes_saved, success = true)) }
    /**
     * Details are cleared first, so an earlier group's data is not left showing while loading or
     * after a failure.
     */
    fun loadGroup(groupId: Long) = perform(R.string.connection_problem) { setGroupDetails(JSONObject()); val payload = api().request("GET", "appointment-groups/$groupId"); setGroupDetails(payload) }

    internal fun editAppointment(appointment: Appointment, body: JSONObject, timeQuery: AppointmentTimeQuery? = null) = perform(R.string.unable_save, true, timeQuery = timeQuery) {
        confirmedWithRefresh(editAppointmentAttempt(appointment, body, timeQuery), editAppointmentRecover()); setFeedback(Feedback(R.string.changes_saved, success = true))
    }

    internal fun groupEdit(groupId: Long, date: String, time: String, cancel: Boolean = false, timeQuery: AppointmentTimeQuery? = null) =
        perform(R.string.unable_save, true, timeQuery = timeQuery) { groupEditAttempt(groupId, date, time, cancel) }

}
