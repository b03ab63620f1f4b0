/*
 * Clears account data when called as a no-argument function.
 */
package com.ixtazo.mobile

internal class PortalViewModelDisconnectServerClear(private val viewModel: PortalViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearAccountData()
    }
}
