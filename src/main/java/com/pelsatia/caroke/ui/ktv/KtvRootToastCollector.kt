package com.pelsatia.caroke.ui.ktv

import kotlinx.coroutines.flow.FlowCollector

internal class KtvRootToastCollector(
    private val toast: KtvToastState,
) : FlowCollector<String> {
    /**
     * Each emitted string goes straight to the toast, unchanged.
     */
    override suspend fun emit(value: String) {
        toast.show(value)
    }
}
