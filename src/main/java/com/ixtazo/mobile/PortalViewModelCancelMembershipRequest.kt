package com.ixtazo.mobile

import org.json.JSONObject

/** Posts the membership cancellation and merges the returned row into the billing data. */
internal class PortalViewModelCancelMembershipRequest(private val viewModel: PortalViewModel, private val id: Long, private val immediate: Boolean) {
    suspend fun run(): JSONObject {
        val json = viewModel.api().request(
            "POST",
            "billing/memberships/$id/cancel",
            JSONObject().put("immediate", immediate),
        )
        // The returned membership row replaces the cached one, so callers see the new state
        // without a full reload.
        viewModel.mergeBillingRow("memberships", json.optJSONObject("membership"))
        return json
    }
}
