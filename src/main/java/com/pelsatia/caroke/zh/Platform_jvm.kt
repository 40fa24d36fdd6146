package com.pelsatia.caroke.zh

/** jvm：以物件本身的監視器鎖序列化。 */
internal actual class CacheLock actual constructor() {
    /**
     * Synchronizes on this instance, so the two converter caches never block each other.
     */
    actual fun <T> withLock(block: () -> T): T = synchronized(this) { block() }
}

/** jvm：從 classpath 讀取打包資源（路徑加上前綴 `/`），找不到回傳 null。 */
internal actual fun readBundledText(path: String): String? =
    CacheLock::class.java.getResourceAsStream("/$path")?.use { it.readBytes().decodeToString() }
