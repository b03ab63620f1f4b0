/*
 * Tracks the single active time-picker request and applies lookup results only while that request
 * is still active for the same owner. begin replaces the active request with a new revision, and
 * invalidate drops it, so results that arrive late are refused. Both commit overloads validate the
 * result and run the action under the instance lock.
 */
package com.ixtazo.mobile

class AppointmentTimeRequests {
    private var active: AppointmentTimeRequest? = null
    private var revision = 0L

    @Synchronized
    fun begin(owner: PreferenceAccount, query: AppointmentTimeQuery): AppointmentTimeRequest {
        revision += 1
        return AppointmentTimeRequest(owner, query, revision).also { active = it }
    }

    @Synchronized
    fun invalidate() {
        revision += 1
        active = null
    }

    @Synchronized
    fun commit(
        request: AppointmentTimeRequest,
        owner: PreferenceAccount,
        slots: List<String>,
        action: (ConfirmedAppointmentTimes) -> Unit,
    ): Boolean = commit(request, owner, AppointmentAvailability(slots), action)

    fun commit(
        request: AppointmentTimeRequest,
        owner: PreferenceAccount,
        result: AppointmentAvailability,
        action: (ConfirmedAppointmentTimes) -> Unit,
    ): Boolean = synchronized(this) {
        // Data-class equality compares owner, query and revision, so a request that has been
        // superseded or invalidated is refused.
        if (request != active || request.owner != owner) {
            return@synchronized false
        }
        result.slots.forEach { require(validAppointmentTime(it)) }
        result.alternatives.forEach {
            require(it.date > request.query.date() && validAppointmentTime(it.time))
        }
        require(result.nextFrom == null || result.nextFrom > request.query.date())
        // Duplicates are dropped and the slots sorted, and the same list replaces result.slots so
        // that both views agree.
        val confirmed = result.slots.distinct().sorted()
        action(ConfirmedAppointmentTimes(
            request,
            confirmed,
            result.copy(slots = confirmed),
        ))
        true
    }
}
