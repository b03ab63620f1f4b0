/*
 * Builds either a cancel body or a date and time body for a group, then runs the PATCH and a
 * refresh through confirmedWithRefresh.
 */
package com.ixtazo.mobile

import org.json.JSONObject

internal suspend fun PortalViewModel.groupEdit(cancel: Boolean, date: String, time: String, groupId: Long) {
    val body = if (cancel) JSONObject().put("cancel", true) else JSONObject().put("date", date).put("time", time)
    confirmedWithRefresh(
        action = { groupEditPatch(groupId, body, cancel) },
        refresh = { groupEditRefresh() },
    )
    // Reached only if confirmedWithRefresh returns without throwing.
    feedback = Feedback(R.string.changes_saved, success = true)
}
