/*
 * Guards asynchronous work against session changes: callers take a ticket before starting and
 * commit results only if that ticket still matches. A session ticket pairs the server with a
 * generation counter, and a configuration ticket adds a sequence so only the newest configuration
 * request can commit. Reset and account switches advance both counters and clear account data,
 * which makes every earlier ticket stale.
 */
package com.ixtazo.mobile

class SessionBoundary(private var server: String) {
    private var generation = 0L
    private var configurationSequence = 0L
    private var account: PreferenceAccount? = null

    @Synchronized fun request() = SessionRequest(server, generation)
    /**
     * A ticket is current only while server and generation both match; a ticket at generation 3
     * fails once reset moves it to 4.
     */
    @Synchronized fun accepts(ticket: SessionRequest) = ticket == request()

    @Synchronized fun configurationRequest(): ConfigurationRequest {
        val session = request()
        // Each call supersedes earlier configuration tickets: after two calls only sequence 2
        // passes accepts.
        configurationSequence++
        return ConfigurationRequest(session, configurationSequence)
    }

    @Synchronized fun accepts(request: ConfigurationRequest) =
        accepts(request.session) && request.sequence == configurationSequence

    fun commit(ticket: SessionRequest, update: () -> Unit): Boolean =
        synchronized(this) {
            // The check and the update run under one lock, so a reset cannot slip in between them.
            if (!accepts(ticket)) return false
            update()
            true
        }

    fun commit(ticket: ConfigurationRequest, update: () -> Unit): Boolean =
        synchronized(this) {
            if (!accepts(ticket)) return false
            update()
            true
        }

    @Synchronized fun reset(server: String, clearAccountData: () -> Unit) {
        this.server = server
        account = null
        generation++
        configurationSequence++
        clearAccountData()
    }

    @Synchronized fun bindAccount(next: PreferenceAccount, clearAccountData: () -> Unit) {
        require(next.server == server && next.userId > 0)
        // Switching to a different account invalidates all outstanding requests.
        if (account != null && account != next) {
            generation++
            configurationSequence++
            clearAccountData()
        }
        // A first binding after reset leaves the counters alone, so tickets issued since the reset
        // stay valid.
        account = next
    }
}
