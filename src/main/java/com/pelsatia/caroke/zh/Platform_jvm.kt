package com.pelsatia.caroke.zh

/** jvm：從 classpath 讀取打包資源（路徑加上前綴 `/`），找不到回傳 null。 */
internal fun readBundledText(path: String): String? =
    CacheLock::class.java.getResourceAsStream("/$path")?.use { it.readBytes().decodeToString() }
