package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.pelsatia.caroke.catalog.Song

/**
 * Holds one song row's arguments so the row can be re-run with only a new composer and flags.
 */
class KtvListsRestartLambda16(
    val song: Song,
    val mark: QueueMark,
    val onClick: Function0<*>,
    val onLongClick: Function0<*>,
    val modifier: Modifier,
    val innerModifier: Modifier,
    val position: Int,
    val changed: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * composer must be a Composer and flags an Int, or the casts throw.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? = ktvListsLambda16(
        this.song, this.mark, this.onClick, this.onLongClick, this.modifier, this.innerModifier, this.position,
        this.changed, this.defaults, composer as Composer, flags as Int,
    )
}
