package com.ixtazo.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class PortalViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SecureSession(application.applicationContext)

    internal fun addGroupParticipant(groupId: Long, body: JSONObject, timeQuery: AppointmentTimeQuery?) = perform(
        R.string.appointment_unconfirmed,
        mutation = true,
        uncertainTitle = R.string.appointment_unconfirmed,
        scheduleQuery = timeQuery
    ) {
        confirmedWithRefresh({ api().request("PATCH", "groups/${groupId}", body) }, { refreshData() })
        feedback = Feedback(R.string.appointment_confirmed, notice = R.string.group_participant_added, refreshData = true)
    }

    fun removeGroupParticipant(groupId: Long, appointmentId: Long) = perform(R.string.save_unconfirmed, mutation = true) {
        confirmedWithRefresh({ api().request("PATCH", "groups/${groupId}", JSONObject().put("remove_appointment_ids", JSONArray(listOf(appointmentId)))) }, { refreshData() })
        feedback = Feedback(R.string.changes_saved, notice = R.string.group_participant_cancelled, refreshData = true)
    }

    fun reminders(appointment: Appointment, items: List<ReminderDraft>) = perform(R.string.unable_save, mutation = true) {
        confirmedWithRefresh({ api().request("POST", "appointments/${appointment.id}/reminders", JSONObject().put("offsets", JSONArray(items.map {
            JSONObject().put("minutes_before", it.minutes).put("channels", JSONArray(it.channels.toList()))
        }))) }, { refreshData() })
        feedback = Feedback(R.string.changes_saved, refreshData = true)
    }

    // Highest id among failed, cancelled or expired payments, optionally limited to one appointment or membership; 0 when none.
    private fun failedRevision(appointmentId: Long? = null, membershipId: Long? = null): Long = objects(billing.optJSONArray("payments") ?: JSONArray())
        .filter { it.optString("status") in setOf("failed", "cancelled", "expired") && (appointmentId == null || it.optLong("appointment_id") == appointmentId) && (membershipId == null || it.optLong("membership_id") == membershipId) }
        .maxOfOrNull { it.optLong("id") } ?: 0L

    fun billingCheckout(appointmentId: Long, accountId: Long) = perform(R.string.payment_unconfirmed, mutation = true, uncertainTitle = R.string.payment_unconfirmed) {
        // The key combines appointment, account and the newest failed payment id for this
        // appointment, so retries reuse it until a failure is recorded. For example, failed
        // payments 12 and 30 give "appointment:7:3:30", and none gives "appointment:7:3:0".
        checkoutResponse(api().request("POST", "billing/appointments/${appointmentId}/checkout", JSONObject().put("merchant_account_id", accountId).put("idempotency_key", session.checkoutKey("appointment:${appointmentId}:${accountId}:${failedRevision(appointmentId = appointmentId)}"))))
    }

    private fun checkoutResponse(response: JSONObject) {
        // A missing payment object or status becomes "" and falls through to the pending branch.
        val status = response.optJSONObject("payment")?.optString("status") ?: ""
        if (status == "paid") {
            feedback = Feedback(R.string.changes_saved, notice = R.string.payment_paid, refreshData = true)
        } else if (status in setOf("failed", "cancelled", "expired")) {
            feedback = Feedback(R.string.unable_save, notice = R.string.payment_failed)
        } else {
            // browser_url is preferred, and url is used only when browser_url is blank or absent.
            val checkout = response.optJSONObject("checkout"); val hosted = (checkout?.optString("browser_url") ?: "").ifBlank { checkout?.optString("url") ?: "" }
            if (hosted.isNotBlank()) browserUrl = HostedLink.safe(hosted)
            feedback = Feedback(R.string.payment_unconfirmed, notice = R.string.payment_verify_notice)
        }
        // A failed billing refresh is swallowed so the feedback chosen above stays in place.
        try { refreshBilling() } catch (e: Exception) {}
    }

    fun reconcilePayment(id: Long) = perform(R.string.payment_unconfirmed, mutation = true, uncertainTitle = R.string.payment_unconfirmed) {
        val response = confirmedWithRefresh({ api().reconcilePayment(id) }, { refreshBilling() })
        val payment = response.optJSONObject("payment")
        // An unconfirmed refund balance overrides every status, including paid or refunded.
        if (payment != null && payment.optBoolean("refund_balance_unconfirmed")) {
            feedback = Feedback(R.string.payment_unconfirmed, notice = R.string.refund_balance_unconfirmed)
            return@perform
        }
        val status = payment?.optString("status")
        feedback = when (status) {
            "paid" -> Feedback(R.string.changes_saved, notice = R.string.payment_paid, refreshData = true)
            "refunded" -> Feedback(R.string.changes_saved, notice = R.string.payment_refunded, refreshData = true)
            "partially_refunded" -> Feedback(R.string.changes_saved, notice = R.string.payment_partial_refund, refreshData = true)
            in setOf("failed", "cancelled", "expired") -> Feedback(R.string.unable_save, notice = R.string.payment_failed)
            else -> Feedback(R.string.payment_unconfirmed, notice = R.string.payment_verify_notice)
        }
    }

    fun cancelUnpaidRenewal(id: Long) = perform(R.string.payment_unconfirmed, mutation = true, uncertainTitle = R.string.payment_unconfirmed) {
        // The key depends only on the payment id, so repeated cancels of one payment share it.
        val response = api().request("POST", "billing/payments/${id}/cancel", JSONObject().put("idempotency_key", session.checkoutKey("cancel-unpaid-renewal:${id}")))
        // Refresh errors are swallowed so the status from the cancel response still sets feedback.
        try { refreshData() } catch (e: Exception) {}
        val status = response.optJSONObject("payment")?.optString("status")
        feedback = when (status) {
            "cancelled" -> Feedback(R.string.changes_saved, notice = R.string.unpaid_renewal_cancelled, refreshData = true)
            "paid" -> Feedback(R.string.changes_saved, notice = R.string.payment_paid, refreshData = true)
            else -> Feedback(R.string.payment_unconfirmed, notice = R.string.payment_verify_notice)
        }
    }

    fun loadMoreBilling(kind: String) = perform(R.string.connection_problem) {
        // The stored page defaults to 1, so the first call fetches page 2.
        val page = billing.optInt("${kind}_page", 1) + 1
        val loaded = objects(api().listBilling(kind, page))
        val merged = billing.optJSONArray(kind) ?: JSONArray()
        // Loaded rows are appended after those already held.
        loaded.forEach { merged.put(it) }
        // The page counter is stored only after a successful fetch, so a failed call retries the
        // same page.
        billing.put(kind, merged).put("${kind}_page", page)
    }

    fun purchase(planId: Long, branchId: Long, barberId: Long?, accountId: Long, start: LocalDate, autoRenew: Boolean) = perform(R.string.payment_unconfirmed, mutation = true, uncertainTitle = R.string.payment_unconfirmed) {
        // The key is built from the plan id, the account id and the newest failed payment whose
        // membership_id equals planId, so retries reuse it until such a failure appears.
        checkoutResponse(api().purchaseMembership(planId, branchId, barberId, accountId, start, autoRenew, session.checkoutKey("membership:${planId}:${accountId}:${failedRevision(membershipId = planId)}")))
    }

}
