package com.ixtazo.mobile

/**
 * Does the same as CancelConnectionSecond: both only call cancelConnection().
 */
internal class CancelConnectionFirst(
    private val model: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        model.cancelConnection()
    }
}
