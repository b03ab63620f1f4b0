/*
 * Delegates straight to refreshData and adds no steps of its own.
 */
package com.ixtazo.mobile

internal suspend fun PortalViewModel.editAppointmentRefresh() {
    refreshData()
}
