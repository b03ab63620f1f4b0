/*
 * Loads image bytes through the model's image call, checks their size and decodes them into a
 * Bitmap, or returns null. Any exception, from the fetch or from decoding, also gives null.
 */
package com.ixtazo.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeNativeImage(model: PortalViewModel, path: String, authenticated: Boolean): Bitmap? =
    try {
        val bytes = model.image(path, authenticated)
        // Read only the dimensions first so oversized images are rejected before decoding
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A bounds pass that fails leaves a dimension at -1, which this range check rejects.
        if (bounds.outWidth !in 1..6000 || bounds.outHeight !in 1..6000) {
            null
        } else if (bounds.outWidth.toLong() * bounds.outHeight > 16_000_000) {
            null
        } else {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    } catch (e: Exception) {
        null
    }
