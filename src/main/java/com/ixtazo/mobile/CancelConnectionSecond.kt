package com.ixtazo.mobile

/**
 * Does the same as CancelConnectionFirst: both only call cancelConnection().
 */
internal class CancelConnectionSecond(
    private val model: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        model.cancelConnection()
    }
}
