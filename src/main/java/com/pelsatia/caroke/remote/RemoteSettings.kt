/*
 * Keeps the remote feature's user preferences and resume token in a private "remote"
 * SharedPreferences file. load rebuilds RemotePrefs, falling back to defaults for missing keys,
 * while save writes all five fields in one asynchronous edit. The token property reads and writes
 * its own key directly.
 */
package com.pelsatia.caroke.remote

import android.content.Context
import android.content.SharedPreferences

/**
 * The remote feature's user prefs plus the persisted resume token, kept in their own
 * "remote" prefs file.
 */
class RemoteSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("remote", Context.MODE_PRIVATE)

    /**
     * fxVolume falls back to RemotePrefs' default and is clamped to 0..100, so a stored 150 loads
     * as 100.
     */
    fun load(): RemotePrefs = RemotePrefs(
        enabled = prefs.getBoolean(KEY_ENABLED, true),
        qrPlacement = QrPlacement.fromKey(prefs.getString(KEY_QR, null)),
        fxEnabled = prefs.getBoolean(KEY_FX_ON, true),
        fxVolume = prefs.getInt(KEY_FX_VOLUME, RemotePrefs().fxVolume).coerceIn(0, 100),
        marqueeEnabled = prefs.getBoolean(KEY_MARQUEE, true),
    )

    fun save(value: RemotePrefs) {
        prefs.edit()
            .putBoolean(KEY_ENABLED, value.enabled)
            .putString(KEY_QR, value.qrPlacement.key)
            .putBoolean(KEY_FX_ON, value.fxEnabled)
            .putInt(KEY_FX_VOLUME, value.fxVolume)
            .putBoolean(KEY_MARQUEE, value.marqueeEnabled)
            .apply()
    }

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            // Assigning null removes the key, so the getter then returns null.
            prefs.edit().putString(KEY_TOKEN, value).apply()
        }

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_QR = "qr_placement"
        const val KEY_TOKEN = "resume_token"
        const val KEY_FX_ON = "fx_enabled"
        const val KEY_FX_VOLUME = "fx_volume"
        const val KEY_MARQUEE = "marquee_enabled"
    }
}
