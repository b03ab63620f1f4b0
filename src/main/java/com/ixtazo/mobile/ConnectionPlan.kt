/*
 * Decides whether moving to another server needs confirmation and runs the move in the order
 * probe, revoke, commit.
 */
package com.ixtazo.mobile

object ConnectionPlan {
    fun samePortal(first: String, second: String): Boolean =
        try {
            ServerAddress.normalize(first) == ServerAddress.normalize(second)
        } catch (e: Exception) {
            // If either address fails to normalize, the raw strings are compared instead.
            first == second
        }

    fun needsConfirmation(current: ConnectionIdentity, destination: String): Boolean =
        current.token != null && !samePortal(current.server, destination)

    fun <T> probeThenCommit(
        current: ConnectionIdentity,
        destination: String,
        probe: (String) -> T,
        stillCurrent: () -> Boolean,
        revoke: (ConnectionIdentity) -> Boolean,
        commit: (T, Boolean) -> Unit
    ): Boolean {
        val verified = probe(destination)
        // Checking again after each step means a move superseded during the probe or the revoke
        // returns false without committing.
        if (!stillCurrent()) return false
        val revoked = if (needsConfirmation(current, destination)) revoke(current) else true
        if (!stillCurrent()) return false
        commit(verified, revoked)
        return true
    }
}
