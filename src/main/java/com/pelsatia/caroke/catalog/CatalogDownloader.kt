package com.pelsatia.caroke.catalog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Downloads the gzipped catalog from the home server, resuming a partial download with an
 * HTTP Range request, and imports it into the [SongStore], all over the [MirrorRoute].
 */
class CatalogDownloader(
    private val route: MirrorRoute,
    private val store: SongStore,
    private val workDir: File,
) {
    data class Meta(val version: String, val songCount: Int, val sizeBytes: Long, val sha256: String)

    /** A validated catalog/meta reply. */
    fun meta(): Meta = route.call { client ->
        val body = try {
            client.http.get(client.server + "/api/catalog/meta")
        } catch (e: AccessDeniedException) {
            // Access errors keep their own type.
            throw e
        } catch (e: HttpStatusException) {
            // Prefer the server's JSON "error" text, falling back to the exception message.
            val reason = runCatching {
                ((Json.parseToJsonElement(e.body) as JsonObject)["error"] as? JsonPrimitive)?.contentOrNull
            }.getOrNull()
            throw CatalogException(reason ?: e.message.orEmpty(), e)
        }
        // A malformed reply surfaces as a CatalogException.
        val obj = try {
            Json.parseToJsonElement(body) as JsonObject
        } catch (e: Throwable) {
            throw CatalogException("曲目目錄資訊格式錯誤", e)
        }
        fun s(k: String) = (obj[k] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        /**
         * A missing or non-numeric songCount becomes 0, and a missing sizeBytes becomes -1, which
         * the check below then rejects.
         */
        val m = Meta(
            version = s("version"),
            songCount = s("songCount").toIntOrNull() ?: 0,
            sizeBytes = (obj["sizeBytes"] as? JsonPrimitive)?.longOrNull ?: -1L,
            sha256 = s("sha256").lowercase(Locale.ROOT),
        )
        // A reply without a version or a positive size means the server has no catalog yet.
        if (m.version.isEmpty() || m.sizeBytes <= 0) throw CatalogException("家裡的服務還沒有曲目目錄")
        m
    }

    /**
     * Downloads (if needed) and imports the catalog. Skips the download when the local
     * index already matches the server [Meta.version] *and* the local format stamp
     * ([IMPORT_FORMAT]). Returns the import row count, or null if already current.
     */
    fun run(cancelled: () -> Boolean = { false }, onProgress: (Long, Long) -> Unit = { _, _ -> }): Int? {
        val meta = meta()
        // The store is also re-imported when it is empty, even if both stamps match.
        if (store.meta(META_VERSION) == meta.version
            && store.meta(META_FORMAT) == IMPORT_FORMAT
            && store.count() > 0
        ) return null

        workDir.mkdirs()
        val gz = File(workDir, "catalog.db.gz.part")
        val versionMarker = File(workDir, "catalog.db.gz.version")
        // The marker ties the partial file to one catalog version, so bytes from an older version
        // are never resumed and mixed into a newer one.
        if (!versionMarker.isFile || versionMarker.readText() != meta.version) {
            gz.delete()
            versionMarker.writeText(meta.version)
        }

        download(gz, meta, cancelled, onProgress)
        // The length is checked first because it is cheap. The hash is checked only when the
        // server sent one.
        if (gz.length() != meta.sizeBytes || (meta.sha256.isNotEmpty() && sha256(gz) != meta.sha256)) {
            gz.delete()
            throw CatalogException("曲目目錄下載不完整，請重試")
        }

        val incoming = File(workDir, "catalog-incoming.db")
        return try {
            try {
                GZIPInputStream(gz.inputStream()).use { input -> incoming.outputStream().use { input.copyTo(it) } }
                val now = System.currentTimeMillis()
                val rows = store.importFrom(
                    incoming.absolutePath,
                    mapOf(
                        META_VERSION to meta.version,
                        META_FORMAT to IMPORT_FORMAT,
                        META_SYNCED_AT to now.toString(),
                    ),
                    now,
                )
                gz.delete()
                versionMarker.delete()
                rows
            } catch (e: IOException) {
                gz.delete()
                // CatalogException is an IOException, so cancel and size errors from the download
                // pass through unchanged.
                throw if (e is CatalogException) e else CatalogException("曲目目錄無法解壓：${e.message}", e)
            }
        } finally {
            // Runs whether the import succeeds or fails, so the unpacked copy never outlives this
            // call.
            incoming.delete()
        }
    }

    private fun download(gz: File, meta: Meta, cancelled: () -> Boolean, onProgress: (Long, Long) -> Unit) {
        route.call { client ->
            var existing = gz.length()
            // A part that is already full size, or larger, skips the request. A larger part then
            // fails the length check and is deleted.
            if (existing >= meta.sizeBytes) return@call
            val headers = if (existing > 0) mapOf("Range" to "bytes=$existing-") else emptyMap()
            client.http.stream(client.server + "/api/catalog", headers) { resp ->
                val append = when (resp.status) {
                    206 -> { // partial content: append only when a part is already on disk
                        existing > 0
                    }
                    200 -> false // full body from the start
                    else -> throw HttpStatusException.of(resp.status, client.http.readError(resp.body))
                }
                // A 200 reply means the server ignored Range, so the file is truncated and
                // rewritten from byte 0.
                if (!append) existing = 0
                FileOutputStream(gz, append).use { out ->
                    val buf = ByteArray(65536)
                    var done = existing
                    while (true) {
                        if (cancelled()) throw CatalogException("已取消")
                        val n = resp.body.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Stops reading as soon as the server sends more than the advertised size.
                        if (done > meta.sizeBytes) throw CatalogException("曲目目錄大小不符")
                        onProgress(done, meta.sizeBytes)
                    }
                }
            }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(65536)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Masking with 0xff makes a byte like -1 print as "ff", giving lowercase hex that matches
        // the lowercased server value.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    companion object {
        /** Constant local-format stamp, independent of the app version. */
        const val IMPORT_FORMAT = "2"
        const val META_VERSION = "catalog_version"
        const val META_FORMAT = "catalog_import_format"
        const val META_SYNCED_AT = "synced_at"
    }
}
