package com.pelsatia.caroke.ui

import java.util.Locale

/** Binary (1024-based) size units, labelled with the conventional KB / MB / GB names. */
private const val KB = 1024L
private const val MB = KB * 1024
private const val GB = MB * 1024

/** Throughput like `1.4 MB/s` — adapts B → KB → MB as it grows. Locale-pinned so digits stay stable. */
fun formatSpeed(bytesPerSec: Long): String {
    val b = bytesPerSec.coerceAtLeast(0)
    return when {
        b < KB -> "$b B/s"
        // Whole KB, truncated: 1536 B/s shows as 1 KB/s.
        b < MB -> "${b / KB} KB/s"
        else -> String.format(Locale.ROOT, "%.1f MB/s", b.toDouble() / MB)
    }
}

/** A byte count like `612 KB` / `3.2 MB` / `1.5 GB` — compact, one decimal place. */
fun formatBytes(bytes: Long): String {
    val b = bytes.coerceAtLeast(0)
    return when {
        // Integer division truncates, so anything under 1024 bytes shows as 0 KB.
        b < MB -> "${b / KB} KB"
        b < GB -> String.format(Locale.ROOT, "%.1f MB", b.toDouble() / MB)
        else -> String.format(Locale.ROOT, "%.1f GB", b.toDouble() / GB)
    }
}

/** Seconds to move [totalBytes] from [doneBytes] at [bytesPerSec], rounded up; null when nothing remains or there is no rate yet. */
fun etaSeconds(doneBytes: Long, totalBytes: Long, bytesPerSec: Long): Long? {
    val remaining = totalBytes - doneBytes
    if (remaining <= 0 || bytesPerSec <= 0) return null
    // Ceiling division: 1000 bytes left at 300 B/s gives (1000 + 299) / 300 = 4 seconds, never 3.
    return (remaining + bytesPerSec - 1) / bytesPerSec
}
