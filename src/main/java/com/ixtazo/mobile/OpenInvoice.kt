package com.ixtazo.mobile

import android.content.Intent
import androidx.core.content.FileProvider

/**
 * Writes the invoice to the cache and hands it to a PDF viewer with read access to that one file.
 * The authority is the one clearAccountData revokes with.
 */
fun openInvoice(activity: MainActivity, document: NativeInvoiceDocument, model: PortalViewModel) {
    model.useInvoiceIfCurrent(document) {
        try {
            val file = InvoiceCache.write(activity.cacheDir, document.id, document.bytes)
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Exception) {
            // No PDF viewer, or the file could not be written or shared.
            model.localFailure(R.string.pdf_unavailable)
        }
    }
}
