package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.graphics.Path

/** 黑膠圖示的單筆路徑，附透明度與填色比例。 */
internal class VinylStroke(
  val path: Path,
  val alpha: Float = 1f,
  val fill: Float = 0f,
)
