/*
 * Extension that passes its arguments unchanged to reminderPreview and returns that call's
 * JSONObject.
 */
package com.ixtazo.mobile

import java.time.LocalDate

import org.json.JSONObject

internal fun PortalViewModel.reminderTimingPreviewResult(
    branchId: Long,
    date: LocalDate,
    time: String,
    rules: List<ReminderDraft>,
    appointmentId: Long?): JSONObject = reminderPreview(branchId, date, time, rules, appointmentId)
