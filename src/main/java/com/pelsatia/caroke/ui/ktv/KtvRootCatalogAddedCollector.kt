package com.pelsatia.caroke.ui.ktv

import android.content.Context
import com.pelsatia.caroke.R
import kotlinx.coroutines.flow.FlowCollector

internal class KtvRootCatalogAddedCollector(
    private val toast: KtvToastState,
    private val context: Context,
) : FlowCollector<Int> {
    /**
     * The emitted count fills the format argument of catalog_added_toast before showing it.
     */
    override suspend fun emit(value: Int) {
        toast.show(context.getString(R.string.catalog_added_toast, value))
    }
}
