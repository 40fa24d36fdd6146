package com.pelsatia.caroke.ui.ktv

/**
 * KTV 畫面的播放控制回呼（人聲切換、暫停、切歌、重唱、移調）。
 */
class KtvTransport(
    val toggleVocal: () -> Unit,
    val togglePause: () -> Unit,
    val skip: () -> Unit,
    val restart: () -> Unit,
    /** 移調；預設 no-op */
    val shiftKey: (Int) -> Unit = {},
    val resetKey: () -> Unit = {},
)
