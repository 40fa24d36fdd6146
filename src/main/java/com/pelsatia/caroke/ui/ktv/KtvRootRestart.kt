package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composer
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.queue.QueueController
import com.pelsatia.caroke.remote.RemoteUiState
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter

/**
 * Holds every argument of one restartKtvRoot call so it can be repeated with a new Composer; the
 * changed and defaults bit flags are passed back unchanged.
 */
class KtvRootRestart(
    val catalog: CatalogRepository,
    val converter: ZhConverter,
    val script: Script,
    val controller: QueueController,
    val playbackUi: KtvPlaybackUi,
    val layout: UiLayout,
    val content: Function3<*, *, *, *>,
    val items: List<*>,
    val enabled: Boolean,
    val skin: KtvSkin,
    val style: SongListStyle,
    val remote: RemoteUiState?,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any, Any, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, otherwise the casts throw.
     */
    override fun invoke(p1: Any, p2: Any): Any {
        return restartKtvRoot(
            this.catalog,
            this.converter,
            this.script,
            this.controller,
            this.playbackUi,
            this.layout,
            this.content,
            this.items,
            this.enabled,
            this.skin,
            this.style,
            this.remote,
            this.changed,
            this.changed1,
            this.defaults,
            p1 as Composer,
            p2 as Int
        )
    }
}
