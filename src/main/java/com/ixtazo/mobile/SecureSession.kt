package com.ixtazo.mobile

import android.content.Context
import java.util.UUID

/**
 * The signed-in session, kept in the private SharedPreferences file "secure_session", which
 * xml/private_data_extraction keeps out of backup and device transfer. Every instance opens that
 * file through the application context and so shares one in-memory store: a write is seen at once
 * by every other instance, from any thread.
 */
class SecureSession(context: Context) {
    private val store = context.applicationContext.getSharedPreferences("secure_session", Context.MODE_PRIVATE)

    var server: String
        get() = store.getString("server", "").orEmpty()
        set(value) = store.edit().putString("server", value).apply()

    var locale: String
        get() = store.getString("locale", "en").orEmpty()
        set(value) = store.edit().putString("locale", value).apply()

    fun token(): String? = store.getString("token", null)

    fun saveToken(value: String) = store.edit().putString("token", value).apply()

    fun clearToken() = store.edit().remove("token").apply()

    var userId: Long
        get() = store.getLong("user_id", 0)
        set(value) = store.edit().putLong("user_id", value).apply()

    var pushDeviceId: Long
        get() = store.getLong("push_device_id", 0)
        set(value) = store.edit().putLong("push_device_id", value).apply()

    var pushEnabled: Boolean
        get() = store.getBoolean("push_enabled", false)
        set(value) = store.edit().putBoolean("push_enabled", value).apply()

    /** Goes up with every invalidatePushBinding, so taps on notifications posted before are refused. */
    val pushGeneration: Long
        get() = store.getLong("push_generation", 0)

    fun invalidatePushBinding() = synchronized(store) {
        store.edit().putLong("push_generation", pushGeneration + 1).apply()
    }

    var firebaseOptions: String
        get() = store.getString("firebase_options", "").orEmpty()
        set(value) = store.edit().putString("firebase_options", value).apply()

    fun social(): String? = store.getString("social", null)

    fun saveSocial(value: String) = store.edit().putString("social", value).apply()

    fun clearSocial() = store.edit().remove("social").apply()

    /** The same source always gives the same key, so a retried checkout is not charged twice. */
    fun checkoutKey(source: String): String = synchronized(store) {
        store.getString("checkout:$source", null)
            ?: UUID.randomUUID().toString().also { store.edit().putString("checkout:$source", it).apply() }
    }
}
