/*
 * Runs a request action on the IO dispatcher and turns its failures into feedback on the portal
 * view model. Cancellation is rethrown, and any other exception goes to handleFailure.
 * handleFailure maps ApiFailure status codes to titles, invalidates the session on 401, and may
 * clear and reload available times when the server asks for it. The busy flag is reset on every
 * path.
 */
package com.ixtazo.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PerformRequest(
    private val scheduleQuery: AppointmentTimeQuery?,
    private val requestOwner: PreferenceAccount,
    private val viewModel: PortalViewModel,
    private val requestToken: String?,
    private val failureTitle: Int,
    private val mutation: Boolean,
    private val uncertainTitle: Int,
    private val action: suspend () -> Unit,
    private val requestClient: Api,
) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) { action() }
        } catch (failure: Exception) {
            // Rethrowing keeps coroutine cancellation from being reported to the user as a request
            // failure.
            if (failure is CancellationException) throw failure
            handleFailure(failure)
        } finally {
            // Runs after success, failure or cancellation; account data is cleared only when a
            // request that began with a session ends signed out with no session token left.
            if (requestToken != null && !viewModel.signedIn && viewModel.session.token() == null) viewModel.clearAccountData()
            viewModel.busy = false
        }
    }

    private suspend fun handleFailure(failure: Exception) {
        // Slots are cleared only while the query's account and session token still match the
        // current ones, so a request started under an earlier account leaves the newer account's
        // slots alone.
        if (
            scheduleQuery != null &&
            requestOwner == PreferenceAccount(viewModel.server, viewModel.portal.userId) &&
            requestToken == viewModel.session.token()
        ) {
            viewModel.clearSlots()
        }
        if (failure !is ApiFailure) {
            // Without an ApiFailure the outcome is unknown, so a mutation gets the uncertain title
            // and a hint to reconcile before retrying, rather than the plain connection hint.
            viewModel.feedback =
                Feedback(
                    if (mutation) uncertainTitle else failureTitle,
                    null,
                    if (mutation) R.string.reconcile_before_retry else R.string.connection_recovery
                )
            return
        }
        val code = failure.status
        // For example, 422 shows check_entries, while 500 falls back to failureTitle.
        val title = when (code) {
            401 -> R.string.sign_in_required
            403 -> R.string.access_restricted
            422 -> R.string.check_entries
            else -> failureTitle
        }
        val detail = NativeMessages.apiFailureBody(failure.serverMessage)
        // The raw server message becomes the second field only when apiFailureBody returns no
        // detail; otherwise that field is left blank.
        viewModel.feedback = Feedback(title, if (detail == null) failure.serverMessage else "", detail)
        if (failure.status == 401 && viewModel.signedIn) viewModel.invalidateSession()
        val shouldRefresh = failure.response?.optBoolean("refresh_availability") == true
        // Only reload slots while the same account and session are still active.
        if (
            !shouldRefreshRejectedAvailability(failure.status, shouldRefresh) ||
            scheduleQuery == null ||
            requestOwner != PreferenceAccount(viewModel.server, viewModel.portal.userId) ||
            requestToken != viewModel.session.token()
        ) return
        viewModel.clearSlots()
        // The handle from begin goes to commit together with the account read at commit time, and
        // commit receives a setter for confirmedTimes.
        val timeRequest = viewModel.timeRequests.begin(requestOwner, scheduleQuery)
        // A failed reload is ignored; the original failure feedback stays.
        try {
            val times = withContext(Dispatchers.IO) { requestClient.availability(scheduleQuery) }
            viewModel.timeRequests.commit(
                timeRequest,
                PreferenceAccount(viewModel.server, viewModel.portal.userId),
                times,
            ) { fresh -> viewModel.confirmedTimes = fresh }
        } catch (refreshFailure: Exception) {
            if (refreshFailure is CancellationException) throw refreshFailure
        }
    }
}
