/*
 * Delegates straight to refreshData and adds nothing for groups.
 */
package com.ixtazo.mobile

internal suspend fun PortalViewModel.groupEditRefresh() {
    refreshData()
}
