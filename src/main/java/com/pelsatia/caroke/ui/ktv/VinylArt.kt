/*
 * Builds the line-art icon for each card category as a list of VinylStroke values. Each stroke
 * pairs a path with an alpha and a fill fraction. The path comes from an SVG path string parsed by
 * Compose's PathParser, and its coordinates fall within 0 to 100. circle and makeStroke both feed
 * that parser, and of picks the stroke list for a CardKind.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.graphics.vector.PathParser

/** 每種卡片類別對應的黑膠圖示筆觸。 */
internal object VinylArt {
  /**
   * Traces a full circle as two half-circle arcs, starting at the left edge (cx − r, cy); for
   * cx=50, r=46 it starts at 4.0,50.0 and goes 92.0 right, then back.
   */
  private fun circle(cx: Float, cy: Float, r: Float, alpha: Float = 1f, fill: Float = 0f) = VinylStroke(
    PathParser().parsePathString(
      "M${cx - r},${cy}a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0"
    ).toPath(),
    alpha,
    fill
  )

  /**
   * Same parsing as circle, for any hand-written path string, with the default alpha 1 and no
   * fill.
   */
  private fun makeStroke(pathData: String, alpha: Float = 1f, fill: Float = 0f) =
    VinylStroke(PathParser().parsePathString(pathData).toPath(), alpha, fill)

  /**
   * Every call parses the strings again and returns new Path objects; nothing is cached.
   */
  fun of(kind: CardKind): List<VinylStroke> = when (kind) {
    // Outer ring is opaque and the groove rings below it use half alpha, with the radius shrinking
    // from 46 to 22.
    CardKind.SONGS -> listOf(
      circle(50f, 50f, 46f),
      circle(50f, 50f, 38f, alpha = 0.5f),
      circle(50f, 50f, 30f, alpha = 0.5f),
      circle(50f, 50f, 22f, alpha = 0.5f),
      circle(50f, 50f, 12f, fill = 0.2f), // 厚紙標籤
      circle(50f, 50f, 2.5f, fill = 1f), // 主軸孔
      makeStroke("M78,8L92,22L66,52"), // 唱臂
      circle(64f, 54f, 3f), // 拾音頭
    )

    CardKind.SINGERS -> listOf(
      makeStroke("M50,8h0a14,14 0 0,1 14,14v12a14,14 0 0,1 -28,0v-12a14,14 0 0,1 14,-14z"),
      makeStroke("M38,20h24M38,28h24M38,36h24", alpha = 0.55f),
      makeStroke("M28,40c0,14 10,22 22,22s22,-8 22,-22"),
      makeStroke("M50,62v22M34,92h32"),
    )

    CardKind.CHARTS -> listOf(
      makeStroke("M8,52h26v40h-26z"),
      makeStroke("M37,30h26v62h-26z"),
      makeStroke("M66,64h26v28h-26z"),
      makeStroke("M50,8l3.5,7l7.5,1l-5.5,5l1.5,7.5l-7,-3.8l-7,3.8l1.5,-7.5l-5.5,-5l7.5,-1z", fill = 0.27f),
      makeStroke("M50,40v12M21,64v12M79,74v8", alpha = 0.6f),
    )

    CardKind.THEMES -> listOf(
      makeStroke("M38,80C14,62 6,50 6,36C6,24 15,16 26,16C32,16 36,19 38,23C40,19 44,16 50,16C61,16 70,24 70,36C70,50 62,62 38,80z"),
      makeStroke("M68,62C78,54 94,46 94,32C94,24 88,18 81,18C77,18 74,20 72,23", alpha = 0.6f),
      makeStroke("M84,66v14M77,73h14", alpha = 0.8f),
    )

    CardKind.LANGUAGES -> listOf(
      circle(42f, 50f, 34f),
      makeStroke("M42,16a14,34 0 1,0 0.01,0z", alpha = 0.6f),
      makeStroke("M8,50h68M14,32h56M14,68h56", alpha = 0.6f),
      makeStroke("M68,10h20a6,6 0 0,1 6,6v12a6,6 0 0,1 -6,6h-20a6,6 0 0,1 -6,-6v-12a6,6 0 0,1 6,-6z", fill = 0.15f),
      makeStroke("M70,28l8,-14l8,14M73,23h10"),
    )

    CardKind.NEW_SONGS -> listOf(
      makeStroke("M50,6L58,42L94,50L58,58L50,94L42,58L6,50L42,42z"),
      makeStroke("M82,10l3,9l9,3l-9,3l-3,9l-3,-9l-9,-3l9,-3z", alpha = 0.7f),
      makeStroke("M18,72l2,6l6,2l-6,2l-2,6l-2,-6l-6,-2l6,-2z", alpha = 0.7f),
    )

    CardKind.FAVORITES -> listOf(
      makeStroke("M50,86C22,66 8,52 8,34C8,20 18,12 30,12C38,12 46,17 50,24C54,17 62,12 70,12C82,12 92,20 92,34C92,52 78,66 50,86z"),
      makeStroke("M50,70C32,58 22,48 22,36", alpha = 0.5f),
    )

    // Clock face: an outer ring, a fully filled hub, the hands, and four quarter-hour ticks.
    CardKind.HISTORY -> listOf(
      circle(50f, 50f, 42f),
      circle(50f, 50f, 3f, fill = 1f), // 軸心
      makeStroke("M50,20v30l20,12"), // 指針
      makeStroke("M50,12v6M88,50h-6M50,88v-6M12,50h6", alpha = 0.6f),
    )
  }
}
