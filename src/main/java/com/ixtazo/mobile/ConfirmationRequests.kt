/*
 * Tracks the one active confirmation request so that results from a superseded request can be
 * rejected; every method synchronizes on the instance.
 */
package com.ixtazo.mobile

class ConfirmationRequests {
    private var active: ConfirmationRequest? = null
    private var revision = 0L

    @Synchronized
    fun begin(owner: PreferenceAccount, appointmentIds: List<Long>): ConfirmationRequest {
        require(appointmentIds.isNotEmpty() && appointmentIds.all { identifier -> identifier > 0L })
        // Raising the revision makes each new request unequal to earlier ones, even when the owner
        // and ids are identical.
        revision += 1L
        return ConfirmationRequest(owner, appointmentIds.distinct(), revision).also { request ->
            active = request
        }
    }

    @Synchronized
    fun invalidate() {
        revision += 1L
        active = null
    }

    @Synchronized
    fun accepts(request: ConfirmationRequest, owner: PreferenceAccount): Boolean =
        request == active && request.owner == owner
}
