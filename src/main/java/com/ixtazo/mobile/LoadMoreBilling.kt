/*
 * Fetches the next page of one billing history kind, merges its rows into the current ones by id,
 * and updates that kind's paging metadata.
 */
package com.ixtazo.mobile

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PortalViewModel.loadMoreBillingPage(kind: String) {
    // Any other kind throws IllegalArgumentException.
    require(kind in setOf("payments", "memberships", "invoices"))
    val meta = billing.optJSONObject("history_meta") ?: return
    val kindMeta = meta.optJSONObject(kind) ?: return
    // A missing next_page reads as 0, so the check below stops there.
    val nextPage = kindMeta.optInt("next_page")
    // No further page for this history kind
    if (nextPage < 1) return
    val search = URLEncoder.encode(kindMeta.optString("search"), "UTF-8")
    // per_page falls back to 25, so page 2 of invoices sends invoices_page=2 and per_page=25.
    val response = api().request("GET", "billing/overview?${kind}_page=$nextPage&${kind}_search=$search&per_page=${kindMeta.optInt("per_page", 25)}")
    val current = (billing.optJSONArray(kind) ?: JSONArray()).objects()
    val incoming = (response.optJSONArray(kind) ?: JSONArray()).objects()
    val merged = NativeHistory.mergeRows(current, incoming) { it.optLong("id") }
    // Copies via toString so the current billing stays untouched until billing is set.
    val metaCopy = JSONObject(billing.optJSONObject("history_meta")?.toString() ?: "{}")
    // If the response has no meta for this kind, put with null removes the key, so later calls
    // stop at the kindMeta check.
    billing = JSONObject(billing.toString()).put(kind, JSONArray(merged)).put("history_meta", metaCopy.put(kind, response.optJSONObject("history_meta")?.optJSONObject(kind)))
}
