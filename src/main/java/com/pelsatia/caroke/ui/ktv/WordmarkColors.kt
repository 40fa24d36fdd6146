package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.graphics.Color

/** 字標各部分的顏色：拉丁文、中文、ok 色組，以及可選的光暈色。 */
class WordmarkColors(
  val latin: Color,
  val cjk: Color,
  val ok: List<Color>,
  val glow: Color?,
)
