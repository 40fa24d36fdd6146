/*
 * Wraps a snackbar host state and a shared focus flag so callers can render a Material 3
 * SnackbarHost by calling an instance with a modifier.
 */
package com.pelsatia.caroke.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class SnackbarHostLambda(
    private val snackbar: SnackbarHostState,
    private val snackbarFocused: MutableState<Boolean>
) {
    /**
     * As an invoke operator, an instance can be called like a composable lambda, for example
     * host(Modifier).
     */
    @Composable
    operator fun invoke(hostModifier: Modifier) {
        SnackbarHost(
            hostState = snackbar,
            modifier = hostModifier,
            snackbar = { data ->
                snackbarHostContent(data, snackbarFocused)
            }
        )
    }
}
