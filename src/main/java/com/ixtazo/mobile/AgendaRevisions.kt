/*
 * Tracks the selected agenda window and drops stale responses: each request gets a fresh serial,
 * and accept keeps a new revision only for the latest request on the current window.
 */
package com.ixtazo.mobile

class AgendaRevisions {
    private var current: AgendaWindow? = null
    private var serial = 0L
    private var revision = ""

    /**
     * Switching windows clears the revision and bumps the serial, so requests issued earlier fail
     * accept.
     */
    @Synchronized fun select(window: AgendaWindow) { if (window != current) { current = window; revision = ""; serial++ } }
    @Synchronized fun request(window: AgendaWindow, force: Boolean = false): AgendaRequest { select(window); return AgendaRequest(window, ++serial, if (force) "" else revision) }
    @Synchronized fun accept(request: AgendaRequest, nextRevision: String): Boolean {

        // With requests 3 and 4 outstanding, serial is 4, so only the reply to request 4 is kept.
        if (request.window != current || request.serial != serial) return false
        revision = nextRevision; return true
    }

    /**
     * Every outstanding request becomes stale, and the next one sends no revision.
     */
    @Synchronized fun invalidate() { serial++; revision = "" }
}
