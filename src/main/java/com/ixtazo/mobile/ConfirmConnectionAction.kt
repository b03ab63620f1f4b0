/*
 * Zero-argument callback that forwards each invocation to the model's confirmConnection().
 */
package com.ixtazo.mobile

internal class ConfirmConnectionAction(
    private val model: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        model.confirmConnection()
    }
}
