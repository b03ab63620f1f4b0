/*
 * Fetches calendar data for one branch over an agenda window at a given revision.
 */
package com.ixtazo.mobile

import org.json.JSONObject

internal suspend fun calendarResult(client: Api, branchId: Long, window: AgendaWindow, revision: String): JSONObject {
    return client.request("GET", "calendar?branch_id=$branchId&from=${window.from}&to=${window.to}&revision=$revision")
}
