/*
 * Implements media3's TransferListener so each chunk a data source reads over the network reaches
 * SpeedMeter as a byte count with the current time; the other three transfer callbacks do nothing.
 */
package com.pelsatia.caroke.player

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * 把資料來源的傳輸位元組餵給 [SpeedMeter]。
 *
 * 只算網路傳輸：同一個 listener 也掛在讀快取的來源上，若連快取讀取都算，速度與總量會重複計入。
 */
internal class MeterListener(private val meter: SpeedMeter) : TransferListener {
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // The time is wall-clock milliseconds taken as the callback runs, not a monotonic clock;
        // the Int count is widened to Long.
        if (isNetwork) meter.add(bytesTransferred.toLong(), System.currentTimeMillis())
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
}
