/*
 * Fallback source for when no service is set up; every resolve call throws.
 */
package com.pelsatia.caroke.catalog

/** 沒有可用點歌服務時的來源：resolve 一律丟 [ServiceNotConfiguredException]。 */
object NoServiceSource : CatalogSource {
    override val id = "none"
    override fun resolve(song: CatalogSong): PlayableMedia? = throw ServiceNotConfiguredException()
}
