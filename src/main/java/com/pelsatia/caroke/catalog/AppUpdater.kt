/*
 * Checks the server for the newest app release, downloads its APK with resumable Range requests,
 * and verifies size and SHA-256 before returning the file. latest() parses and validates the
 * release metadata into an AppRelease, which download() then uses to reuse a cached APK or fill a
 * .part file guarded by a .sha256 marker before renaming it into place. cleanup() deletes leftover
 * caroke- files. Both network methods run through route.call with a client from MirrorRoute.
 */
package com.pelsatia.caroke.catalog

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 從後端下載 App 更新：版本檢查 → 下載 APK（Range 續傳）→ SHA-256 校驗。
 */
class AppUpdater(private val route: MirrorRoute) {

    /** 檢查最新版本；無發布回 null（404 視為沒版本，不算錯）。 */
    fun latest(): AppRelease? = route.call { client ->
        val body = try {
            client.http.get("${client.server}/api/app/latest")
        } catch (e: HttpStatusException) {
            // A 404 yields null, so the elvis below returns null from the call; other statuses
            // propagate.
            if (e.status == 404) null else throw e
        } ?: return@call null
        val o = try {
            // A malformed body or a non-object, which fails the cast, becomes a CatalogException,
            // so callers see one error type.
            Json.parseToJsonElement(body) as JsonObject
        } catch (e: Throwable) {
            throw CatalogException("更新資訊格式錯誤", e)
        }
        // Missing or non-primitive fields become empty strings here; the validation below rejects
        // incomplete data.
        fun prim(key: String) = (o[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val release = AppRelease(
            versionCode = (o["versionCode"] as? JsonPrimitive)?.intOrNull ?: 0,
            versionName = prim("versionName"),
            sizeBytes = (o["sizeBytes"] as? JsonPrimitive)?.longOrNull ?: 0L,
            sha256 = prim("sha256").lowercase(),
            notes = prim("notes"))
        // A missing sha256 gives length 0 and throws; lowercasing above lets it match the
        // lowercase hex from sha256().
        if (release.versionCode <= 0 || release.sizeBytes <= 0 || release.sha256.length != 64)
            throw CatalogException("更新資訊不完整")
        release
    }

    /**
     * 下載 APK 到 [dir]，回傳檔案並已校驗 SHA-256。可中斷續傳（.part）；
     * 已有同 SHA 的完整檔則直接回傳。[cancelled] 可由呼叫端隨時取消。
     */
    fun download(
        release: AppRelease,
        dir: File,
        cancelled: () -> Boolean = { false },
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        dir.mkdirs()
        val target = File(dir, "caroke-${release.versionCode}.apk")
        // 快取命中：同大小且同 SHA 直接重用
        if (target.length() == release.sizeBytes && sha256(target) == release.sha256) return target
        target.delete()
        val part = File(dir, "caroke-${release.versionCode}.apk.part")
        val shaMark = File(dir, "caroke-${release.versionCode}.apk.sha256")
        // .part 只屬於同一個 SHA-256；內容變更時丟棄再下載，不把不同 APK 接成壞檔
        if (!shaMark.isFile || shaMark.readText() != release.sha256) {
            part.delete()
            shaMark.writeText(release.sha256)
        }
        route.call { client ->
            val resume = part.length()
            // A .part already at full size skips the request; the final check still verifies it.
            if (resume >= release.sizeBytes) return@call Unit
            val headers = if (resume > 0) mapOf("Range" to "bytes=$resume-") else emptyMap()
            client.http.stream("${client.server}/api/app/apk", headers) { resp ->
                val resumed = resp.status == 206 && resume > 0
                if (resp.status != 200 && resp.status != 206)
                    throw HttpStatusException.of(resp.status, client.http.readError(resp.body))
                // For example, resuming at 3000000 with a 206 reply starts progress at 3000000 and
                // appends.
                var done = if (resumed) resume else 0L
                FileOutputStream(part, resumed).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before each read; the .part and marker stay, so a later call
                        // resumes.
                        if (cancelled()) throw CatalogException("已取消")
                        val n = resp.body.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // With sizeBytes 10, receiving 12 bytes throws at once instead of growing
                        // the file.
                        if (done > release.sizeBytes) throw CatalogException("下載的檔案大小不符")
                        onProgress(done, release.sizeBytes)
                    }
                }
            }
        }
        // On mismatch both .part and marker are deleted, so the next attempt downloads from
        // scratch.
        if (part.length() != release.sizeBytes || sha256(part) != release.sha256) {
            part.delete()
            shaMark.delete()
            throw CatalogException("下載的檔案核對失敗，請重試")
        }
        if (!part.renameTo(target)) throw CatalogException("無法儲存下載的檔案")
        shaMark.delete()
        return target
    }

    /** 刪除 caroke-* 檔案，保留指定 versionCode 的檔案。 */
    fun cleanup(dir: File, keepVersionCode: Int? = null) {
        // The trailing dot keeps caroke-12.apk, .part and .sha256 for version 12 but not
        // caroke-120.apk; a missing dir lists null and nothing happens.
        dir.listFiles()
            ?.filter { it.name.startsWith("caroke-") }
            ?.filterNot { keepVersionCode != null && it.name.startsWith("caroke-$keepVersionCode.") }
            ?.forEach { it.delete() }
    }

    companion object {
        @Throws(FileNotFoundException::class)
        fun sha256(file: File): String {
            // Streams the file in 64 KiB chunks, so large APKs are never held in memory.
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Masking with 0xFF maps signed bytes to 0..255, so each byte prints as two lowercase
            // hex digits.
            return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        }
    }
}
