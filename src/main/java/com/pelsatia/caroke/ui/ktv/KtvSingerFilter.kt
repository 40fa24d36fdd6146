/*
 * Holds a singer filter as three observable Compose states for region, type and text. The Saver
 * stores them positionally as a three-item list and rebuilds the filter from it.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

class KtvSingerFilter(
    region: String?,
    type: String?,
    text: String,
) {
    var region by mutableStateOf(region)
    var type by mutableStateOf(type)
    var text by mutableStateOf(text)

    companion object {
        // Restore reads positions 0 to 2 in the order save writes them, and a null text becomes an
        // empty string.
        val Saver = listSaver<KtvSingerFilter, String?>(
            save = {
                listOf(
                    it.region,
                    it.type,
                    it.text,
                )
            },
            restore = {
                KtvSingerFilter(
                    region = it[0],
                    type = it[1],
                    text = it[2] ?: "",
                )
            },
        )
    }
}
