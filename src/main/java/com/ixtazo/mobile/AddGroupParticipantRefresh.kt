package com.ixtazo.mobile

private suspend fun PortalViewModel.addGroupParticipantRefresh() {
    // Reloads everything; the request step only merges its own response locally.
    refreshData()
}
