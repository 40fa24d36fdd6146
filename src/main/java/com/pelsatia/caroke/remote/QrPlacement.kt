/*
 * Chooses where the remote-control QR appears; an unknown or null key falls back to HOME.
 */
package com.pelsatia.caroke.remote

/** 行動遙控 QR 的放置位置：主頁或設定面板。 */
enum class QrPlacement(val key: String) {
    HOME("home"), SETTINGS("settings");

    companion object {
        fun fromKey(key: String?): QrPlacement = entries.firstOrNull { it.key == key } ?: HOME
    }
}
