package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.remote.FxBurst
import com.pelsatia.caroke.remote.FxKind
import com.pelsatia.caroke.remote.RemotePhone
import kotlin.math.sin
import kotlin.random.Random

private class Particle(
    val x: Float,      // 起散點 X（0..1）
    val drift: Float,  // 左右飄動幅度比（-1..1）
    val rise: Float,   // 上飄距離比（0.6..1.0）
    val size: Float,   // 大小（0.6..1.4）
    val delay: Float,  // 起始延遲（0..0.35）
    val color: Int,    // index
)

/**
 * Defaults to the full-size layout when no value is provided.
 */
private val LocalCompact = staticCompositionLocalOf { false }

/**
 * 遙控特效提示：來源手機配色的藥丸 + 上飄彩點／愛心（[FxKind.HEART] 時）。
 * 依 [FxBurst.id] 各自重播，3 秒動畫結束後經 [onDone] 移除。
 */
@Composable
private fun FxBurstView(burst: FxBurst, onDone: () -> Unit) {
    val d = LocalKtvDimens.current
    val p = LocalKtvSkin.current.palette
    val accent = burst.from?.let { phoneColor(it, p.list.accentHi) } ?: p.list.accentHi
    // Keyed by burst.id, so a new burst restarts from 0 while recompositions keep the running
    // value.
    val anim = remember(burst.id) { Animatable(0f) }
    LaunchedEffect(burst.id) {
        anim.animateTo(1f, tween(3000, easing = LinearEasing))
        // Reached only after animateTo completes, so the burst is removed when the animation ends.
        onDone()
    }
    // The same id always yields the same layout, so particles do not jump on recomposition.
    val seed = remember(burst.id) { particles(burst.id) }
    // Keep exactly four entries, because Particle.color comes from nextInt(4).
    val colors = listOf(accent, p.list.accent2, Color(0xFFFFD25E), p.list.accentHi)
    val from = burst.from?.name ?: stringResource(R.string.remote_someone)

    val shape = RoundedCornerShape(50)
    val compact = LocalCompact.current
    Row(
        Modifier
            .graphicsLayer {
                val r = anim.value
                // Fade in over the first 8% (0.24 s of 3 s) and out over the last 20%. At r=0.9,
                // alpha is 0.5.
                alpha = when {
                    r < 0.08f -> r / 0.08f
                    r > 0.80f -> (1f - r) / 0.20f
                    else -> 1f
                }
            }
            .drawBehind {
                drawParticles(this, seed, anim.value, colors, burst.kind == FxKind.HEART, if (compact) 0.55f else 1f)
            }
            .background(Color(0xF02A1D4F), shape)
            .border(2.dp, accent, shape)
            .padding(horizontal = d.gap * (if (compact) 0.8f else 1.4f), vertical = d.gap * (if (compact) 0.35f else 0.7f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(d.gap * (if (compact) 0.5f else 1f)),
    ) {
        Icon(fxIcon(burst.kind), null, Modifier.size(d.icon * (if (compact) 0.85f else 1.25f)), tint = accent)
        Text(stringResource(fxLabel(burst.kind), from), color = Color.White, maxLines = 1,
            style = TextStyle(fontSize = if (compact) d.secondary * 0.9f else d.title, fontWeight = FontWeight.Bold))
    }
}

// 以 burst id 為種子，同一 burst 的粒子配置固定。
private fun particles(seed: Long): List<Particle> {
    val rnd = Random(seed)
    return (0 until 16).map {
        Particle(
            x = rnd.nextFloat(),
            drift = rnd.nextFloat() * 2f - 1f,
            rise = 0.6f + rnd.nextFloat() * 0.4f,
            size = 0.6f + rnd.nextFloat() * 0.8f,
            delay = rnd.nextFloat() * 0.35f,
            color = rnd.nextInt(4),
        )
    }
}

private fun drawParticles(
    scope: DrawScope,
    particles: List<Particle>,
    r: Float,
    colors: List<Color>,
    hearts: Boolean,
    scale: Float,
) {
    val riseMax = with(scope) { 150.dp.toPx() } * scale
    val base = with(scope) { 7.dp.toPx() } * scale
    particles.forEach { p ->
        val t = ((r - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
        // Particles whose delay has not yet elapsed are not drawn.
        if (t <= 0f) return@forEach
        // Starts at 30% of the pill height and rises up to rise × 150 dp × scale.
        val y = scope.size.height * 0.30f - p.rise * riseMax * t
        // Sideways sway of up to ±24 dp scaled by drift. sin(6t) covers almost one full cycle.
        val x = scope.size.width * p.x + p.drift * with(scope) { 24.dp.toPx() } * sin(6f * t)
        val alpha = (1f - t).coerceIn(0f, 1f)
        val c = colors[p.color].copy(alpha = alpha)
        val s = base * p.size
        if (hearts) {
            scope.drawHeart(Offset(x, y), s * 1.3f, c)
        } else {
            scope.drawCircle(color = c, radius = s, center = Offset(x, y))
        }
    }
}
