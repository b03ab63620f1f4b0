/*
 * Helpers that send portal requests and then update the view model's local state so the screen
 * shows the change. Several call the model's api().request with a method, a path and an optional
 * JSON body, then copy the portal, merge rows or bump a counter. Two build their request from a
 * passed client or account instead of the model.
 */
package com.ixtazo.mobile

import org.json.JSONArray
import org.json.JSONObject

internal fun reconcilePaymentRequest(model: PortalViewModel, id: Long): JSONObject {
    val response = model.api().request("POST", "billing/payments/$id/reconcile", JSONObject())
    // optJSONObject gives null when the response has no payment object, so mergeBillingRow gets
    // null in that case.
    model.mergeBillingRow("payments", response.optJSONObject("payment"))
    return response
}

internal fun refreshAfterChange(model: PortalViewModel) {
    model.refreshData()
}

/**
 * A bound reference: account data is cleared only when the returned function is invoked.
 */
internal fun clearAccountDataAction(model: PortalViewModel): () -> Unit = model::clearAccountData

internal fun saveRemindersRequest(
    model: PortalViewModel,
    appointment: Appointment,
    items: List<ReminderDraft>,
): JSONObject {
    val response = model.api().request(
        "PATCH",
        "appointments/${appointment.id}/reminders",
        JSONObject().put(
            "reminder_rules",
            JSONArray(
                items.map { draft ->
                    JSONObject()
                        .put("value", draft.value)
                        .put("unit", draft.unit)
                        .put("channels", JSONArray(draft.channels.toList()))
                },
            ),
        ),
    )
    // Apply the saved rules locally to the matching appointment.
    model.portal = model.portal.copy(
        appointments = model.portal.appointments.map {
            // Only the matching appointment takes the drafts as sent, not values from the
            // response; if no id matches, the list is unchanged.
            if (it.id == appointment.id) it.copy(reminders = items) else it
        },
    )
    return response
}

/** Deletes the avatar and returns the avatar revision from before the bump. */
internal fun removeAvatarRequest(model: PortalViewModel): Int {
    model.api().request("DELETE", "customer/avatar")
    model.portal = model.portal.copy(avatarPath = "")
    // Postfix increment: a revision of 3 returns 3 and leaves the field at 4.
    return model.avatarRevision++
}

internal fun reloadPortal(model: PortalViewModel) {
    // Replaces the whole portal state with the parsed bootstrap payload.
    model.portal = parsePortal(model.api().bootstrap())
}

internal fun removeGroupParticipantRequest(model: PortalViewModel, groupId: Long, appointmentId: Long): JSONObject {
    val response = model.api().request("DELETE", "appointment-groups/$groupId/participants/$appointmentId")
    model.mergeAppointments(response)
    return response
}

/**
 * Sends one channel, wrapped in a single-element array, with the receipt's id and retry token.
 */
internal fun retryConfirmationRequest(
    client: Api,
    appointmentId: Long,
    receipt: ConfirmationReceipt,
    channel: String,
): JSONObject =
    client.request(
        "POST",
        "appointments/$appointmentId/confirmation/retry",
        JSONObject()
            .put("confirmation_id", receipt.confirmationId)
            .put("retry_token", receipt.retryToken)
            .put("channels", JSONArray().put(channel)),
    )

/**
 * Builds a new Api for the account's server whose language and token lambdas always return the
 * passed values.
 */
internal fun selectWorkspaceTabRequest(
    account: PreferenceAccount,
    tab: String,
    language: String,
    token: String,
): JSONObject =
    Api(account.server, { language }, { token }).request(
        "PATCH",
        "preferences/modules/android.workspace",
        JSONObject().put("preferences", JSONObject().put("tab", tab)),
    )
