/*
 * Starts a social sign-in for google or facebook with PKCE: it posts the S256 challenge, saves the
 * returned request id with the verifier and server in the session, then exposes the authorization
 * URL for the browser.
 */
package com.ixtazo.mobile

import org.json.JSONObject

internal fun PortalViewModel.socialSignIn(provider: String) {
  require(provider in setOf("google", "facebook"))
  val verifier = Pkce.verifier()
  val data = api().request("POST", "social/$provider/start", JSONObject().put("code_challenge", Pkce.challenge(verifier)).put("code_challenge_method", "S256"), false)
  session.saveSocial(JSONObject().put("request_id", data.getString("request_id")).put("verifier", verifier).put("server", server).toString())
  browserUrl = HostedLink.safe(data.getString("authorization_url"))
}
