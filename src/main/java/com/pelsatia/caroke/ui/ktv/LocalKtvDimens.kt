package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.staticCompositionLocalOf

/** Defaults to the car grid dimensions. */
val LocalKtvDimens = staticCompositionLocalOf { KtvDimens.CAR }
