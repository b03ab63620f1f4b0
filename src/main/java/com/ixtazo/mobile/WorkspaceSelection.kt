/*
 * Remembers which of four workspace tabs is selected for the current account. restore picks the
 * tab from a saved name when the account changes, choose returns the tab to open or null when
 * nothing should happen, and unconfirmed and confirm track whether the current tab must be saved
 * again.
 */
package com.ixtazo.mobile

class WorkspaceSelection {
    private val tabs = listOf("agenda", "book", "billing", "profile")
    private var account: PreferenceAccount? = null
    var index = 0
        private set
    private var retryCurrent = false

    fun restore(account: PreferenceAccount, savedTab: String?): Int {
        // A non-positive user id clears the selection, so choose returns null until a valid
        // account is restored.
        if (account.userId <= 0) clear()
        else if (this.account != account) {
            this.account = account
            // A null or unknown saved tab gives indexOf -1, which becomes 0, the agenda tab.
            index = tabs.indexOf(savedTab).coerceAtLeast(0)
            retryCurrent = false
        }
        return index
    }

    fun choose(index: Int): String? {
        // Choosing the tab already shown returns null unless unconfirmed flagged it for a retry.
        if (account == null || index !in tabs.indices || this.index == index && !retryCurrent) return null
        this.index = index
        retryCurrent = false
        return tabs[index]
    }

    fun unconfirmed(tab: String) {
        if (tabs[index] == tab) retryCurrent = true
    }

    fun confirm(tab: String, savedTab: String?) {
        // A mismatch throws IllegalStateException and leaves the retry flag unchanged.
        check(savedTab == tab) { "The saved view could not be confirmed." }
        if (tabs[index] == tab) retryCurrent = false
    }

    fun clear() {
        account = null
        index = 0
        retryCurrent = false
    }
}
