package com.ixtazo.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens a hosted checkout or social sign-in page in the browser.
 */
fun openSecureBrowser(activity: MainActivity, url: String, model: PortalViewModel) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        model.localFailure(R.string.browser_unavailable)
    }
}
