package com.ixtazo.mobile

/**
 * Does the same as CancelConnectionAction: both only call cancelConnection().
 */
internal class DismissConnectionAction(
    private val model: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        model.cancelConnection()
    }
}
