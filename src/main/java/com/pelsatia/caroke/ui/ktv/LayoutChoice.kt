package com.pelsatia.caroke.ui.ktv

/**
 * User preference for the singing room's shell, persisted in [LayoutSettings].
 * [AUTO] resolves from the window's size; the others pin one shell.
 * The key is the stored value, so it must not be renamed.
 */
enum class LayoutChoice(val key: String) {
    /**
     * Keys must stay unique: fromKey returns the first entry whose key matches.
     */
    AUTO("auto"), CAR("car"), TV("tv"), CLASSIC("classic");

    companion object {
        /** The choice stored under [key]; [AUTO] when the key is missing or unknown. */
        fun fromKey(key: String?): LayoutChoice = entries.firstOrNull { it.key == key } ?: AUTO
    }
}
