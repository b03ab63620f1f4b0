/*
 * Uploads avatar bytes, stores the returned avatar_url, and returns the revision as it was before
 * the increment.
 */
package com.ixtazo.mobile

internal fun PortalViewModel.applyAvatar(bytes: ByteArray, mime: String): Int {
  val data = api().uploadAvatar(bytes, mime)
  portal = portal.copy(avatarPath = data.optString("avatar_url"))
  return avatarRevision++
}
