/*
 * Exercises the billing tab end to end in a Robolectric activity backed by the stub server from
 * StubTest. After each action it checks both the text on screen and the records in stub.state. It
 * then tests the plain helpers the tab relies on: history paging and row merging, payment and
 * renewal policies, the invoice file cache and checkout keys. The private helpers build on each
 * other: billing signs in and waits for a loaded model, tap waits until the model is idle before
 * clicking, chooseAccount goes through the option picker with tap, and started takes the next
 * launched activity. Tests change stub records only inside synchronized(stub.state).
 */
package com.ixtazo.mobile

import android.content.Intent
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest : StubTest() {
    /** Signed in as Ana, on the billing tab with billing loaded. */
    private fun billing(): Screen = signedIn().apply {
        click(string(R.string.billing))
        // Clicking the tab only starts the load. The wait holds until the billing JSON carries its
        // history_meta entry and no request is in flight, so each test starts after the load has
        // landed.
        waitUntil { activity.model().billing.has("history_meta") && !activity.model().busy }
    }

    private fun Screen.tap(text: String) {
        // Clicks only once no request is in flight, so consecutive taps act on the screen the
        // previous request left behind.
        waitUntil { !activity.model().busy }
        click(text)
    }

    /**
     * The default label is the option most tests pick; renewMembershipOpensTheCheckout passes
     * another label to select a different merchant account.
     */
    private fun Screen.chooseAccount(name: String = "Card (Stripe)") {
        tap(string(R.string.select_option))
        tap(name)
    }

    private fun Screen.started(): Intent {
        var intent: Intent? = null
        // The lambda stores the launch and reports whether one arrived. nextStartedActivity
        // removes the launch from Robolectric's queue, so each call to started consumes exactly
        // one launch.
        waitUntil { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * Reads the stub's payment by id, and throws if the seeded state has none with that id.
     */
    private fun payment(id: Long) = stub.state.payments.first { it.id == id }

    @Test
    fun billingShowsPaymentsInvoicesAndMembershipsAndRefreshes() {
        val screen = billing()
        // The pending payment and the first invoice are matched against the text money produces
        // for 6000 in EUR with locale en, joined to the status or invoice number by " · ".
        assertTrue(screen.has("${money(6000, "EUR", "en")} · ${screen.string(R.string.payment_pending)}"))
        assertTrue(screen.has("INV-00001 · ${money(6000, "EUR", "en")}"))
        // Cancelling payment 2 in the stub does not show until the refresh below reloads billing;
        // after that, no row shows the pending label.
        synchronized(stub.state) { payment(2).status = "cancelled" }
        screen.tap(screen.string(R.string.refresh))
        screen.waitUntil { !screen.has(screen.string(R.string.payment_pending)) }
        // Waiting for the plan name confirms that the membership section rendered before its
        // status and remaining benefits (3 in the seeded state) are checked.
        screen.waitFor("Monthly trims")
        assertTrue(screen.has(screen.string(R.string.membership_active)))
        assertTrue(screen.has("${screen.string(R.string.remaining_benefits)}: 3"))
    }

    @Test
    fun payNowOpensTheHostedCheckoutAndARetryReusesThePayment() {
        val screen = billing()
        screen.chooseAccount()
        screen.tap(screen.string(R.string.pay_now))
        screen.waitFor(screen.string(R.string.payment_verify_notice))
        // single asserts that paying appointment 1 created exactly one payment. It must be pending
        // and tied to merchant account 1, the account that chooseAccount's default label selects.
        val paid = stub.state.payments.single { it.appointmentId == 1L }
        assertEquals("pending" to 1L, paid.status to paid.merchantAccountId)
        // The hosted checkout opens as an activity whose data is the stub's /pay/ URL for that
        // payment id.
        assertEquals("${stub.address}/pay/${paid.id}", screen.started().dataString)
        screen.click(screen.string(R.string.dismiss))
        // Paying again after dismissing must not add a payment: the count for appointment 1 stays
        // at 1.
        screen.tap(screen.string(R.string.pay_now))
        screen.waitFor(screen.string(R.string.payment_verify_notice))
        assertEquals(1, stub.state.payments.count { it.appointmentId == 1L })
    }

    @Test
    fun checkPaymentShowsAPaymentTheTestMarkedPaid() {
        val screen = billing()
        // Payment 2 is marked paid directly in the stub, with no app action, and check_payment
        // must then report it paid. Once the message is dismissed, the check button disappears.
        synchronized(stub.state) { payment(2).status = "paid" }
        screen.tap(screen.string(R.string.check_payment))
        screen.waitFor(screen.string(R.string.payment_paid))
        screen.click(screen.string(R.string.dismiss))
        screen.waitUntil { !screen.has(screen.string(R.string.check_payment)) }
    }

    @Test
    fun cancelUnpaidRenewalCancelsThePayment() {
        val screen = billing()
        // The seeded state puts the recovery notice on screen. Cancelling the unpaid renewal then
        // sets payment 2 to cancelled in the stub.
        assertTrue(screen.has(screen.string(R.string.unpaid_renewal_recovery)))
        screen.tap(screen.string(R.string.cancel_unpaid_renewal))
        screen.waitFor(screen.string(R.string.unpaid_renewal_cancelled))
        assertEquals("cancelled", payment(2).status)
    }

    @Test
    fun viewInvoiceHandsThePdfToAViewerOrSaysNoneCan() {
        val screen = billing()
        screen.tap(screen.string(R.string.view_invoice))
        val intent = screen.started()
        // The invoice goes out as a view intent for a PDF, with a read grant on a content URI
        // under the app's file provider authority, so the viewer gets temporary read access to
        // that one URI.
        assertEquals(Intent.ACTION_VIEW to "application/pdf", intent.action to intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.ixtazo.mobile.files", intent.data!!.authority)
        // The URI's last path segment names a file under cacheDir/invoices, and that file holds
        // the PDF bytes.
        assertTrue(File(File(screen.activity.cacheDir, "invoices"), intent.data!!.lastPathSegment!!).readText().startsWith("%PDF-"))
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent. No PDF viewer is registered, so the second tap must end in
        // the pdf_unavailable message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        screen.tap(screen.string(R.string.view_invoice))
        screen.waitFor(screen.string(R.string.pdf_unavailable))
    }

    @Test
    fun olderButtonsLoadTheRestOfEachHistory() {
        val screen = billing()
        // The totals come from the stub for user 2, the signed-in customer. Each history must
        // reach its total after its Older button is used.
        val totals = mapOf(
            "payments" to stub.state.payments.count { it.userId == 2L },
            "invoices" to stub.state.invoices.count { it.userId == 2L },
            "memberships" to stub.state.memberships.count { it.customerId == 2L },
        )
        for ((kind, label) in listOf("payments" to R.string.older_payments, "invoices" to R.string.older_invoices, "memberships" to R.string.older_memberships)) {
            screen.tap(screen.string(label))
            // A kind is done when the loaded array holds every stub row and its Older button has
            // gone, so the button must hide once nothing is left to load.
            screen.waitUntil { screen.activity.model().billing.getJSONArray(kind).length() == totals.getValue(kind) && !screen.has(screen.string(label)) }
            // Invoice numbers are INV- plus the number padded to five digits. With, say, 30
            // invoices, the row INV-00030 must be on screen after loading.
            if (kind == "invoices") assertTrue(screen.has("INV-%05d".format(totals.getValue(kind))))
        }
    }

    @Test
    fun buyMembershipWithAutomaticRenewalOpensTheCheckout() {
        val screen = billing()
        screen.chooseAccount()
        // Picks the plan by its label; the purchase below must create a membership for plan 3 at
        // branch 2.
        screen.tap("SoHo regular")
        screen.tap(screen.string(R.string.auto_renew))
        screen.tap(screen.string(R.string.accept_terms))
        screen.tap(screen.string(R.string.purchase_membership))
        screen.waitFor(screen.string(R.string.payment_verify_notice))
        val bought = stub.state.memberships.single { it.planId == 3L }
        // The new membership is pending with automatic renewal on. Exactly one payment points at
        // it, and that payment opens as hosted checkout.
        assertEquals(listOf<Any>(2L, "pending", true), listOf(bought.branchId, bought.status, bought.autoRenew))
        val payment = stub.state.payments.single { it.membershipId == bought.id }
        assertEquals("${stub.address}/pay/${payment.id}", screen.started().dataString)
    }

    @Test
    fun renewMembershipOpensTheCheckout() {
        // Payment 2 is cancelled before the tab first loads, so billing is built from a state
        // where that payment is no longer pending.
        synchronized(stub.state) { payment(2).status = "cancelled" }
        val screen = billing()
        screen.chooseAccount("PayPal")
        screen.tap(screen.string(R.string.renew_membership))
        screen.waitFor(screen.string(R.string.payment_verify_notice))
        // Renewing creates the single pending payment of kind renewal, for membership 1 under
        // merchant account 2, the account the second option label selects.
        val renewal = stub.state.payments.single { it.kind == "renewal" && it.status == "pending" }
        assertEquals(1L to 2L, renewal.membershipId to renewal.merchantAccountId)
        assertEquals("${stub.address}/pay/${renewal.id}", screen.started().dataString)
    }

    @Test
    fun cancelMembershipNowShowsItCancelled() {
        val screen = billing()
        screen.tap(screen.string(R.string.cancel_membership))
        // Choosing immediate cancellation sets membership 1 to cancelled in the stub. After
        // dismissing, the row shows the cancelled status and no longer offers cancellation.
        screen.tap(screen.string(R.string.cancel_immediately))
        screen.waitFor(screen.string(R.string.changes_saved))
        assertEquals("cancelled", stub.state.memberships.first { it.id == 1L }.status)
        screen.click(screen.string(R.string.dismiss))
        screen.waitUntil { screen.has(screen.string(R.string.status_cancelled)) && !screen.has(screen.string(R.string.cancel_membership)) }
    }

    @Test
    fun historyPagesAndRowMerging() {
        // refreshPages turns each kind's loaded window into rounds of page requests. Every kind in
        // NativeHistory.kinds gets page 1 in the first round, including kinds absent from the map.
        // Payments, loaded to page 3, then need page 2 and then page 3, while invoices at page 1
        // need nothing more.
        val window = HistoryWindow(1, 1, 25, "")
        assertEquals(
            listOf(NativeHistory.kinds.associateWith { 1 }, mapOf("payments" to 2), mapOf("payments" to 3)),
            NativeHistory.refreshPages(mapOf("payments" to window.copy(page = 3), "invoices" to window)),
        )
        // mergeRows keeps every fresh row in its order, then appends the stale rows whose key is
        // not among them: old key 1 is dropped in favour of the new one, and old key 2 follows.
        val merged = NativeHistory.mergeRows(listOf(1 to "new", 3 to "new"), listOf(1 to "old", 2 to "old")) { it.first }
        assertEquals(listOf(1 to "new", 3 to "new", 2 to "old"), merged)
    }

    @Test
    fun reconciliationAndAutomaticRenewalPolicies() {
        // Case by case: pending and an empty status need reconciliation, paid does not, and
        // refunded does when the second flag is set.
        assertEquals(
            listOf(true, true, false, true),
            listOf("pending" to false, "" to false, "paid" to false, "refunded" to true).map { (status, unconfirmed) -> NativePolicies.paymentNeedsReconciliation(status, unconfirmed) },
        )
        // The local renewal helper fixes today and defaults every other argument to a passing
        // value, so each call varies one input.
        val today = LocalDate.of(2025, 3, 1)
        fun renewal(provider: String, supports: Boolean = true, allows: Boolean = true, days: Int = 30, start: LocalDate = today) =
            NativePolicies.automaticRenewalAvailable(provider, supports, allows, days, start, today)
        // Passes: one provider with a start five days out, and two others starting today.
        assertTrue(renewal("stripe", start = today.plusDays(5)) && renewal("square") && renewal("paypal"))
        // Each call fails: a start one day out, days set to 400, the provider not supporting or
        // not allowing renewal, or the cash provider string.
        assertFalse(renewal("paypal", start = today.plusDays(1)) || renewal("paypal", days = 400) || renewal("stripe", supports = false) || renewal("stripe", allows = false) || renewal("cash"))
    }

    @Test
    fun invoiceCacheWritesAndClearsOnlyInvoices() {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // write stores the bytes under the canonical cacheDir/invoices, in a file whose name
        // starts with invoice-7-; the parent is compared with the canonical path because that is
        // the path write returns.
        val file = InvoiceCache.write(cache, 7, "%PDF-1".toByteArray())
        assertEquals(File(cache.canonicalFile, "invoices"), file.parentFile)
        assertTrue(file.name.startsWith("invoice-7-") && file.readText() == "%PDF-1")
        val other = File(file.parentFile, "notes.txt").apply { writeText("x") }
        val revoked = mutableListOf<File>()
        // clear hands each invoice file it removes to the callback, collected here in revoked, and
        // deletes only that file, leaving notes.txt in the same folder.
        InvoiceCache.clear(cache) { revoked += it }
        assertEquals(listOf(file), revoked)
        assertFalse(file.exists())
        assertTrue(other.exists())
        // Writing id 0 with no bytes must throw; runCatching turns the throw into a failed Result.
        assertTrue(runCatching { InvoiceCache.write(cache, 0, ByteArray(0)) }.isFailure)
    }

    @Test
    fun checkoutKeyIsStableForOneSourceAcrossSessions() {
        val app = RuntimeEnvironment.getApplication()
        // Three separate SecureSession instances on one app: the same source string yields the
        // same key, and a different source string yields another.
        val key = SecureSession(app).checkoutKey("appointment:1:1:0")
        assertEquals(key, SecureSession(app).checkoutKey("appointment:1:1:0"))
        assertNotEquals(key, SecureSession(app).checkoutKey("appointment:1:1:7"))
    }
}
