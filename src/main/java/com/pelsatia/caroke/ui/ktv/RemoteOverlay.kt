package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.pelsatia.caroke.remote.RemoteUiState

private const val LYRICS_TOP = 0.58f

// Whether the overlay is drawn in its compact layout.
private val LocalCompact = staticCompositionLocalOf { false }

/**
 * Defaults to null, so readers outside a provider get no remote state; being static, replacing the
 * value recomposes the whole provided subtree.
 */
val LocalRemoteUi: ProvidableCompositionLocal<RemoteUiState?> = staticCompositionLocalOf<RemoteUiState?> { null }

// ── 效果常數 ────────────────────────

private const val FX_MILLIS = 3000

private const val PARTICLES = 16

private const val LANES = 4

private const val CENTER_HOLD_MS = 3500L

/**
 * 15 seconds, over four times the 3.5-second center hold.
 */
private const val FULLSCREEN_QR_MS = 15000L

internal const val REMOTE_FX_TAG = "remote-fx"

const val REMOTE_QR_TAG = "remote-qr"

const val REMOTE_MARQUEE_TAG = "remote-marquee"

private val QR_DARK = Color(0xFF120C24)
