package com.pelsatia.caroke.catalog

/**
 * On the JVM the common type is java.io.IOException itself, so catching either catches both.
 */
typealias PlatformIOException = java.io.IOException
