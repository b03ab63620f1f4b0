/*
 * Checks a picked image's type, reads its bytes off the main thread and uploads them through the
 * model. Each failure reports avatar_invalid, and finishAvatarSelection runs on every exit.
 */
package com.ixtazo.mobile

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadAccountPhoto(context: Context, uri: Uri, model: PortalViewModel) {
    try {
        // A null type becomes empty, so the type check fails.
        val found = context.contentResolver.getType(uri).orEmpty()
        require(found in setOf("image/png", "image/jpeg", "image/webp"))
        val bytes = withContext(Dispatchers.IO) {
            // A null stream throws, so it ends in the same invalid-avatar path.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.readBounded(5 * 1024 * 1024)
            } ?: throw IllegalArgumentException()
        }
        model.uploadAvatar(bytes, found)
    } catch (e: Exception) {
        // Cancellation is rethrown; every other failure, including the type check, shows the same
        // avatar_invalid message.
        if (e is CancellationException) throw e
        model.localFailure(R.string.avatar_invalid)
    } finally {
        // This call runs even when cancellation is rethrown.
        model.finishAvatarSelection()
    }
}
