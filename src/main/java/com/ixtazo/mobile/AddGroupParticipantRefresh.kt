/*
 * Refreshes portal data after a group participant is added, by delegating entirely to refreshData.
 */
package com.ixtazo.mobile

internal suspend fun PortalViewModel.addGroupParticipantRefresh() {
    refreshData()
}
