// Stand-in for com.google.firebase.installations.FirebaseInstallations (firebase-installations),
// with only the members the app calls. The real client registers each id with Google's servers,
// which can't be reached here, so the id is made and kept on the device only.
package com.google.firebase.installations

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.Base64

class FirebaseInstallations private constructor(private val app: FirebaseApp) {
    private val store
        get() = app.applicationContext.getSharedPreferences("firebase_installations", Context.MODE_PRIVATE)

    private val key get() = "id:${app.name}"

    /**
     * A random id in the format of a Firebase installation id (22 url-safe base64 characters),
     * kept per app until delete().
     */
    val id: Task<String>
        get() = Tasks.forResult(synchronized(FirebaseInstallations) {
            store.getString(key, null) ?: ByteArray(17).let { bytes ->
                SecureRandom().nextBytes(bytes)
                bytes[0] = (0x70 or (bytes[0].toInt() and 0x0f)).toByte()
                Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).take(22)
            }.also { store.edit().putString(key, it).apply() }
        })

    /** Drops the id, so the next one asked for is new. */
    fun delete(): Task<Void> {
        synchronized(FirebaseInstallations) { store.edit().remove(key).apply() }
        return Tasks.forResult<Void>(null)
    }

    companion object {
        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseInstallations = FirebaseInstallations(app)
    }
}
