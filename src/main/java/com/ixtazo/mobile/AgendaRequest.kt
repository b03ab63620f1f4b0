/*
 * Snapshot of a window, the serial it was issued under and the revision to send.
 */
package com.ixtazo.mobile

data class AgendaRequest(val window: AgendaWindow, val serial: Long, val revision: String)
