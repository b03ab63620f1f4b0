/*
 * Switches the app to a new portal address by giving ConnectionPlan.probeThenCommit four steps: a
 * probe of the candidate URL, a check that the captured session is still current, revocation of
 * the previous session, and a commit. The probe rejects portals whose branding or communications
 * config lacks required fields. The commit runs inside the session boundary. It either keeps the
 * session for the same portal with a token, or resets account data and loads the probed branding
 * and config.
 */
package com.ixtazo.mobile

internal class PortalViewModelConnectVerified(private val previous: ConnectionIdentity, private val address: String, private val strict: Boolean, private val language: String, private val viewModel: PortalViewModel, private val request: SessionRequest, private val pushDevice: Long) {
    suspend fun run(): Boolean {
        return ConnectionPlan.probeThenCommit(previous, address, { url ->
                    val candidate = Api(url, { language }, { null })
                    val branding = candidate.request("GET", "branding", null, false)
                    val app = branding.optJSONObject("app_connect")
                    val compatible = AppConnection.compatiblePortal(app?.optString("protocol"), app?.optInt("version"), app?.optString("portal_url"), url, strict)
                    // Every failed check throws with the message unsupported_portal, which ends
                    // the probe.
                    require(compatible) { "unsupported_portal" }
                    val business = requireNotNull(branding.optJSONObject("business")) { "unsupported_portal" }
                    require(business.optString("name").isNotBlank()) { "unsupported_portal" }
                    // The probe returns branding paired with the communications config, and the
                    // commit step reads them as payload.first and payload.second.
                    branding to candidate.request("GET", "communications/config", null, false).also {
                        require(it.has("availability") && it.has("enabled")) { "unsupported_portal" }
                    }
                }, { viewModel.sessionBoundary.accepts(request) && viewModel.server == previous.server && viewModel.session.token() == previous.token }, { candidate ->
                    val oldApi = Api(candidate.server, { language }, { candidate.token })
                    // Unregistering the push device is best effort, and any failure is ignored so
                    // logout still runs.
                    if (pushDevice > 0) try { oldApi.request("DELETE", "push-devices/$pushDevice") } catch (ignored: Exception) {}
                    try {
                        oldApi.logout()
                        true
                    } catch (failure: ApiFailure) {
                        // A 401 on logout counts as revoked. Any other failure reports the
                        // previous sign-out as unconfirmed.
                        failure.status == 401
                    } catch (ignored: Exception) {
                        false
                    }
                }, { payload, previousRevoked ->
                    viewModel.sessionBoundary.commit(request) {
                        // For the same portal with an existing token, the session is kept and only
                        // success feedback is shown.
                        if (ConnectionPlan.samePortal(address, previous.server) && previous.token != null) {
                            viewModel.feedback = Feedback(R.string.changes_saved, null, R.string.business_connected, success = true)
                        } else {
                            viewModel.invalidateSession(); viewModel.sessionBoundary.reset(address, viewModel::clearAccountData)
                            viewModel.server = address; viewModel.session.server = address; viewModel.portal = parsePortal(payload.first); viewModel.applyConfiguration(payload.second)
                            viewModel.feedback = Feedback(if (previousRevoked) R.string.changes_saved else R.string.sign_out_unconfirmed, null, if (previousRevoked) R.string.business_connected else R.string.previous_signout_unconfirmed, success = previousRevoked)
                        }
                    }
                })
    }
}
