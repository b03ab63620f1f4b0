/*
 * Replaces the portal state with a freshly parsed bootstrap response.
 */
package com.ixtazo.mobile

internal fun PortalViewModel.reloadPortal() {
  portal = parsePortal(api().bootstrap())
}
