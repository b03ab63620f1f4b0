/*
 * Returns a lambda that clears account data each time it runs.
 */
package com.ixtazo.mobile

internal fun PortalViewModel.invalidateSessionCallback(): () -> Unit = {
    clearAccountData()
}
