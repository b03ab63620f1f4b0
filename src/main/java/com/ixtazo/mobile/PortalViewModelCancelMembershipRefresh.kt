package com.ixtazo.mobile

/** Refreshes the portal data after a membership cancellation. */
internal class PortalViewModelCancelMembershipRefresh(private val viewModel: PortalViewModel) {
    suspend fun run() {
        // Reloads all portal data rather than patching the cancelled row.
        viewModel.refreshData()
    }
}
