/*
 * Holds at most one pending appointment link, and every method locks on the instance. Each enqueue
 * replaces the pending request with a new serial, so accepts matches only the latest request,
 * while consume clears it by id alone.
 */
package com.ixtazo.mobile

class AppointmentLinks {
    private var pending: AppointmentLinkRequest? = null
    private var serial = 0L

    @Synchronized
    fun enqueue(id: Long): AppointmentLinkRequest {
        require(id > 0)
        pending = AppointmentLinkRequest(id, ++serial)
        return pending!!
    }

    @Synchronized
    fun current(): AppointmentLinkRequest? = pending

    @Synchronized
    fun accepts(request: AppointmentLinkRequest): Boolean = pending == request

    fun consume(id: Long): Boolean = synchronized(this) {
        if (pending?.id != id) return false
        pending = null
        true
    }

    @Synchronized
    fun clear() {
        pending = null
    }
}
