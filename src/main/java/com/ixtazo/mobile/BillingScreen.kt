/*
 * Renders the billing tab from the JSON in model.billing and the typed portal data. One merchant
 * account chosen at the top is passed to Payments, Memberships and Plans. Every button that
 * charges it (pay, renew, purchase) stays disabled until an account is chosen, which is why the
 * account!! calls in those lambdas hold. Payments lists unpaid appointments, payment history and
 * invoices; Memberships lists memberships with renew and cancel actions, then shows Plans for
 * buying one. Each action goes to a PortalViewModel method and is disabled while model.busy is
 * true; Older pages each history list.
 */
package com.ixtazo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Payments, invoices and memberships from model.billing, with the payment account that pay,
 * renew and purchase charge.
 */
@Composable
internal fun BillingTab(model: PortalViewModel, activity: MainActivity) {
    val billing = model.billing
    // A missing merchant_accounts array becomes an empty list, which shows the no-payment-options
    // text instead of the chooser.
    val accounts = (billing.optJSONArray("merchant_accounts") ?: JSONArray()).objects()
    // Only the id is kept, saved across configuration changes, and it starts null, so no account
    // is chosen even when just one exists.
    var accountId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Looked up again on each recomposition; if a refresh drops the chosen account, account turns
    // null and every charging button disables again.
    val account = accounts.find { it.optLong("id") == accountId }
    ScreenColumn {
        Heading(stringResource(R.string.billing))
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        OutlinedButton(model::refresh, Modifier.fillMaxWidth(), enabled = !model.busy, content = NativeFeatureLabels.billingRefreshLabel)
        if (accounts.isEmpty()) {
            Text(stringResource(R.string.no_payment_options))
        } else {
            // The button text shows the chosen account's name, or select_option while account is
            // null.
            Choice(stringResource(R.string.merchant_account), account?.optString("name"), accounts, { it.optString("name") }) { accountId = it.optLong("id") }
        }
        Payments(model, account)
        Memberships(model, account)
    }
}

@Composable
private fun Payments(model: PortalViewModel, account: JSONObject?) {
    val billing = model.billing
    val locale = model.locale
    Text(stringResource(R.string.payments_tab), fontWeight = FontWeight.Bold)
    // Appointments with a price and no payment yet can be paid through the hosted checkout.
    model.portal.appointments.filter { it.paymentStatus == "unpaid" && it.status != "cancelled" && it.priceMinor > 0 }.forEach { item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An appointment with a blank currency is priced in the portal's currency.
            Text("${item.service} · ${item.localDate()} · ${money(item.priceMinor, item.currency.ifBlank { model.portal.currency }, locale)}", Modifier.weight(1f))
            // The lambda can only run while the button is enabled, and enabling it requires
            // account != null.
            OutlinedButton({ model.billingCheckout(item.id, account!!.optLong("id")) }, enabled = !model.busy && account != null, content = NativeFeatureLabels.payNowLabel)
        }
    }
    Text(stringResource(R.string.payment_history), fontWeight = FontWeight.Bold)
    // rows yields an empty list when the key is missing, so the section shows only its heading.
    rows(billing, "payments").forEach { payment ->
        val status = payment.optString("status")
        Entry {
            // The date is the leading ten characters of created_at, the calendar date when the
            // value is an ISO-8601 timestamp; a pending payment gets its own wording, and every
            // other status goes through statusText.
            Text(listOf(
                money(payment.optLong("amount_minor"), payment.optString("currency"), locale),
                if (status == "pending") stringResource(R.string.payment_pending) else statusText(status),
                payment.optString("created_at").take(10),
            ).joinToString(" · "))
            // Whether a payment still needs checking is decided by NativePolicies from its status
            // and the unconfirmed refund flag.
            if (NativePolicies.paymentNeedsReconciliation(status, payment.optBoolean("refund_balance_unconfirmed"))) {
                TextButton({ model.reconcilePayment(payment.optLong("id")) }, enabled = !model.busy, content = NativeFeatureLabels.checkPaymentLabel)
            }
            // Only a renewal that is still pending offers the recovery note and the cancel action.
            if (payment.optString("kind") == "renewal" && status == "pending") {
                Text(stringResource(R.string.unpaid_renewal_recovery), style = MaterialTheme.typography.bodySmall)
                TextButton({ model.cancelUnpaidRenewal(payment.optLong("id")) }, enabled = !model.busy, content = NativeFeatureLabels.cancelUnpaidRenewalLabel)
            }
        }
    }
    // Shown only while history_meta reports a next page of payments.
    Older(model, "payments", NativeFeatureLabels.olderPaymentsLabel)
    Text(stringResource(R.string.invoices), fontWeight = FontWeight.Bold)
    rows(billing, "invoices").forEach { invoice ->
        Entry {
            Text("${invoice.optString("number")} · ${money(invoice.optLong("amount_minor"), invoice.optString("currency"), locale)} · ${invoice.optString("issued_at").take(10)}")
            TextButton({ model.invoice(invoice.optLong("id")) }, enabled = !model.busy) { Text(stringResource(R.string.view_invoice)) }
        }
    }
    Older(model, "invoices", NativeFeatureLabels.olderInvoicesLabel)
}

@Composable
private fun Memberships(model: PortalViewModel, account: JSONObject?) {
    // Read once so each membership below can look for its own open renewal.
    val payments = rows(model.billing, "payments")
    Text(stringResource(R.string.memberships), fontWeight = FontWeight.Bold)
    rows(model.billing, "memberships").forEach { membership ->
        val id = membership.optLong("id")
        val status = membership.optString("status")
        // Keyed by id, so a confirmation opened for one membership resets instead of carrying over
        // when another membership takes its place in the list.
        var cancelling by remember(id) { mutableStateOf(false) }
        Entry {
            // A membership without a plan_snapshot shows an empty name.
            Text(membership.optJSONObject("plan_snapshot")?.optString("name").orEmpty(), fontWeight = FontWeight.Bold)
            // Statuses outside the four listed fall back to statusText.
            Text(when (status) {
                "active" -> stringResource(R.string.membership_active)
                "pending" -> stringResource(R.string.membership_pending)
                "paused" -> stringResource(R.string.membership_paused)
                "expired" -> stringResource(R.string.membership_expired)
                else -> statusText(status)
            })
            // A missing remaining_quantity reads as 0.
            Text("${stringResource(R.string.remaining_benefits)}: ${membership.optInt("remaining_quantity")} · ${stringResource(R.string.membership_expires)}: ${membership.optString("ends_at").take(10)}")
            // Once cancellation at period end is set, the cancel actions below are hidden and an
            // active membership says its recurring billing is ending.
            val ending = membership.optBoolean("cancel_at_period_end")
            if (status == "active") {
                if (ending) Text(stringResource(R.string.recurring_ending)) else if (membership.optBoolean("auto_renew")) Text(stringResource(R.string.recurring_ready))
                // A renewal still open for this membership must be checked before another one starts.
                if (payments.any { it.optLong("membership_id") == id && it.optString("kind") == "renewal" && NativePolicies.paymentNeedsReconciliation(it.optString("status"), it.optBoolean("refund_balance_unconfirmed")) }) {
                    Text(stringResource(R.string.renewal_reconciliation_required), style = MaterialTheme.typography.bodySmall)
                } else {
                    // Runs only while enabled, which requires a chosen account.
                    TextButton({ model.renewMembership(id, account!!.optLong("id")) }, enabled = !model.busy && account != null) { Text(stringResource(R.string.renew_membership)) }
                }
            }
            // Cancelling takes two taps: the first reveals the choice between ending at period end
            // (false) and ending now (true).
            if (status in setOf("active", "pending", "paused") && !ending) {
                if (!cancelling) {
                    TextButton({ cancelling = true }, enabled = !model.busy, content = NativeFeatureLabels.cancelMembershipLabel)
                } else {
                    // The confirmation closes before the call, so a failed request leaves the
                    // plain cancel button showing.
                    TextButton({ cancelling = false; model.cancelMembership(id, false) }, enabled = !model.busy) { Text(stringResource(R.string.cancel_at_end)) }
                    TextButton({ cancelling = false; model.cancelMembership(id, true) }, enabled = !model.busy) { Text(stringResource(R.string.cancel_immediately)) }
                }
            }
        }
    }
    Older(model, "memberships", NativeFeatureLabels.olderMembershipsLabel)
    Plans(model, account)
}

/** The plan list and the purchase form for the chosen plan. */
@Composable
private fun Plans(model: PortalViewModel, account: JSONObject?) {
    val portal = model.portal
    // Saved across configuration changes; the purchase form below stays hidden while it is null.
    var planId by rememberSaveable { mutableStateOf<Long?>(null) }
    Text(stringResource(R.string.available_plans), fontWeight = FontWeight.Bold)
    portal.membershipPlans.forEach { plan ->
        Card(Modifier.fillMaxWidth().selectable(planId == plan.id, enabled = !model.busy) { planId = plan.id }) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(planId == plan.id, null)
                Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${plan.name} · ${money(plan.priceMinor, portal.currency, model.locale)}", fontWeight = FontWeight.Bold)
                    Text("${stringResource(R.string.plan_allowances)}: ${plan.quantity}")
                    Text(plan.terms, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // Returning here leaves the composable early, so no form is drawn until a plan from the
    // current list is chosen.
    val plan = portal.membershipPlans.find { it.id == planId } ?: return
    // A plan with no branch ids is offered at every branch.
    val branches = portal.branches.filter { plan.branchIds.isEmpty() || it.id in plan.branchIds }
    // Keyed by plan, so choosing another plan resets the branch to that plan's first allowed
    // branch, or null when it has none.
    var branchId by remember(plan.id) { mutableStateOf(branches.firstOrNull()?.id) }
    val branch = branches.find { it.id == branchId }
    // Null means any barber; it resets whenever the plan or branch changes.
    var barber by remember(plan.id, branchId) { mutableStateOf<Staff?>(null) }
    // The start date is checked against today in the branch's own zone.
    val today = LocalDate.now(runCatching { ZoneId.of(branch?.timezone) }.getOrDefault(ZoneId.systemDefault()))
    // Starts as today's ISO date and resets with plan or branch; text that LocalDate.parse rejects
    // makes start null, which disables purchase.
    var startText by remember(plan.id, branchId) { mutableStateOf(today.toString()) }
    val start = runCatching { LocalDate.parse(startText) }.getOrNull()
    // These three ticks reset whenever another plan is chosen.
    var autoRenew by remember(plan.id) { mutableStateOf(false) }
    var squareConsent by remember(plan.id) { mutableStateOf(false) }
    var terms by remember(plan.id) { mutableStateOf(false) }
    val provider = account?.optString("provider").orEmpty()
    // Needs a parsed start and a chosen account; the provider, plan and date rules are left to
    // NativePolicies.automaticRenewalAvailable.
    val renewable = start != null && account != null &&
        NativePolicies.automaticRenewalAvailable(provider, account.optBoolean("supports_recurring"), plan.allowAutoRenew, plan.periodDays, start, today)
    Choice(stringResource(R.string.branch), branch?.name, branches, Branch::name) { branchId = it.id }
    val anyBarber = stringResource(R.string.any_barber)
    // The leading null entry is the any-barber option, and only staff of the chosen branch are
    // listed.
    Choice(stringResource(R.string.barber), barber?.name ?: anyBarber, listOf(null) + portal.staff.filter { it.branchId == branchId }, { it?.name ?: anyBarber }) { barber = it }
    Field(startText, { startText = it }, { Text(stringResource(R.string.start_date)) })
    if (provider == "paypal") Text(stringResource(R.string.paypal_recurring_constraints), style = MaterialTheme.typography.bodySmall)
    if (renewable) {
        CheckRow(stringResource(R.string.auto_renew), autoRenew) { autoRenew = it }
        // The Square consent box appears only with auto-renew ticked on a Square account.
        if (autoRenew && provider == "square") CheckRow(stringResource(R.string.square_recurring_consent), squareConsent) { squareConsent = it }
    }
    CheckRow(stringResource(R.string.accept_terms), terms) { terms = it }
    // Square consent matters only when renewal would really be set up: with renewable, autoRenew
    // and provider square all true and squareConsent false, (!(true) || false) is false and
    // purchase stays disabled; with autoRenew off the clause is true.
    val ready = branch != null && account != null && start != null && terms && (!(renewable && autoRenew && provider == "square") || squareConsent)
    OutlinedButton(
        { model.purchase(plan.id, branch!!.id, barber?.id, account!!.optLong("id"), start!!, renewable && autoRenew) },
        Modifier.fillMaxWidth(),
        enabled = !model.busy && ready,
        content = NativeFeatureLabels.purchaseMembershipLabel,
    )
}

private fun rows(billing: JSONObject, kind: String) = (billing.optJSONArray(kind) ?: JSONArray()).objects()

/** Loads the next page of one history kind, shown while the server reports one. */
@Composable
private fun Older(model: PortalViewModel, kind: String, label: @Composable RowScope.() -> Unit) {
    // A missing meta object or next_page counts as 0, which hides the button.
    if ((model.billing.optJSONObject("history_meta")?.optJSONObject(kind)?.optInt("next_page") ?: 0) >= 1) {
        OutlinedButton({ model.loadMoreBilling(kind) }, Modifier.fillMaxWidth(), enabled = !model.busy, content = label)
    }
}

@Composable
private fun Entry(content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/** A labelled choice that reads select_option until something is chosen; it opens in place, not as a popup. */
@Composable
private fun <T> Choice(label: String, current: String?, options: List<T>, name: (T) -> String, onSelect: (T) -> Unit) {
    // Each Choice keeps its own open flag, and picking an option closes the list.
    var open by remember { mutableStateOf(false) }
    Text(label, style = MaterialTheme.typography.labelLarge)
    OutlinedButton({ open = !open }, Modifier.fillMaxWidth()) { Text(current ?: stringResource(R.string.select_option)) }
    // Options are listed as buttons below the field while it is open.
    if (open) options.forEach { option -> TextButton({ open = false; onSelect(option) }) { Text(name(option)) } }
}
