package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ImmersiveSystemBarsDisposable(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    /**
     * Brings the system bars back when the effect leaves; a null controller does nothing.
     */
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
