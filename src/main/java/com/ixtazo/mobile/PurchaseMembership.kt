/*
 * Posts a membership purchase as JSON and, through confirmedWithRefresh, reloads the portal from
 * bootstrap data. The idempotency key is built by checkoutKey from a string holding every purchase
 * choice.
 */
package com.ixtazo.mobile

import java.time.LocalDate
import org.json.JSONObject

class PurchaseMembership(
    private val planId: Long,
    private val branchId: Long,
    private val accountId: Long,
    private val start: LocalDate,
    private val autoRenew: Boolean,
    private val viewModel: PortalViewModel,
    private val barberId: Long?,
) {
    suspend fun run() {
        val body = JSONObject()
            .put("membership_plan_id", planId)
            .put("branch_id", branchId)
            .put("merchant_account_id", accountId)
            .put("starts_at", start.toString())
            .put("terms_accepted", true)
            .put("auto_renew", autoRenew)
            .put(
                "idempotency_key",
                viewModel.session.checkoutKey(
                    "purchase:$planId:$branchId:$barberId:$accountId:$start:$autoRenew",
                ),
            )
        // barber_id is added only when a barber was chosen, while a null barberId still appears as
        // "null" inside the key string.
        barberId?.let { body.put("barber_id", it) }
        // The first lambda performs the purchase, and the second one refreshes viewModel.portal.
        confirmedWithRefresh({
            viewModel.checkoutResponse(
                viewModel.api().request(
                    "POST",
                    "billing/memberships/purchase",
                    body,
                ),
            )
        }, { viewModel.portal = parsePortal(viewModel.api().bootstrap()) })
    }
}
