/*
 * Pairs an appointment id with the serial number assigned when it was enqueued.
 */
package com.ixtazo.mobile

data class AppointmentLinkRequest(val id: Long, val serial: Long)
