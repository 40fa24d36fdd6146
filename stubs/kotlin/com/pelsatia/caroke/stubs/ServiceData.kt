// Stand-in for the app's home service (stubs/, not part of the app): the data folder it serves,
// read from small plain lists; everything the service answers is computed from these.
package com.pelsatia.caroke.stubs

import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Properties

/** A song of songs.tsv. [download]: 0 = on hand, N = seconds its download takes once queued, null = no source. */
data class StubSong(
    val number: String, val name: String, val singer: String, val language: String,
    val voiceChannel: Int, val duration: Int, val file: String, val download: Int?, val published: String,
)

data class StubSinger(
    val number: String, val name: String, val otherName: String, val region: String, val type: String,
    val hasImage: Boolean,
)

data class StubPlaylist(
    val packageType: Int, val number: String, val name: String, val description: String, val tags: String,
    val songs: List<String>,
)

/** An invite of invites.tsv; [library] is the list a restricted invite (allowFetch false) sees. */
data class StubInvite(
    val code: String, val name: String, val role: String, val allowFetch: Boolean,
    val maxConcurrent: Int?, val dailyLimit: Int?, val expires: String?, val status: String, val china: Boolean,
    val library: List<String>?,
) {
    val expired: Boolean get() = expires != null && LocalDate.parse(expires) < LocalDate.now()
}

data class StubAudio(val vocalTrack: Int?, val accompanimentGainDb: Double)

data class StubRelease(val versionCode: Int, val versionName: String, val file: File, val notes: String)

/** Everything read from the data folder [dir]. */
class ServiceData(val dir: File) {
    val settings = Properties().apply { File(dir, "service.properties").reader().use(::load) }

    val songs: List<StubSong> = rows("songs.tsv").map {
        StubSong(it[0], it[1], it[2], it[3], it[4].toInt(), it[5].toInt(), it[6], it[7].toIntOrNull(), it[8])
    }
    val singers: List<StubSinger> = rows("singers.tsv").map {
        StubSinger(it[0], it[1], it[2], it[3], it[4], it[5] == "yes")
    }
    val playlists: List<StubPlaylist> = rows("playlists.tsv").map {
        StubPlaylist(it[0].toInt(), it[1], it[2], it[3], it[4], list(it[5]))
    }
    val invites: Map<String, StubInvite> = rows("invites.tsv").associate {
        val code = requireNotNull(Access.normalize(it[0])) { "invites.tsv: not an invite code: ${it[0]}" }
        code to StubInvite(
            code, it[1], it[2], it[3] == "yes", it[4].toIntOrNull(), it[5].toIntOrNull(),
            it[6].takeIf { d -> d != "-" }, it[7], it[8] == "yes", list(it.getOrElse(9) { "" }).takeIf { _ -> it[3] != "yes" },
        )
    }
    val audio: Map<String, StubAudio> = rows("audio.tsv").associate {
        it[0] to StubAudio(it[1].toIntOrNull(), it[2].toDouble())
    }

    /** Media file name -> how the voice sits in it: tracks, left, right or mixed. */
    val mediaVoice: Map<String, String> = rows("media.tsv").associate { it[0] to it[1] }
    val mediaDir = File(dir, "media")

    val release: StubRelease? = settings.getProperty("release_file")?.let {
        StubRelease(
            setting("release_version_code").toInt(), setting("release_version_name"), File(dir, it),
            setting("release_notes"),
        )
    }

    /** Changes whenever the lists the catalog is built from change. */
    val catalogVersion: String =
        sha256(listOf("songs.tsv", "singers.tsv", "playlists.tsv").joinToString("\n") { File(dir, it).readText() })
            .take(12)

    fun song(number: String): StubSong? = songs.firstOrNull { it.number == number }

    fun setting(key: String): String = settings.getProperty(key).orEmpty()

    /** The X-Caroke-Voice-Channel answer for a file: 1 = voice on the right, 2 = on the left. */
    fun voiceChannel(file: String): Int? = when (mediaVoice[file]) {
        "right" -> 1
        "left" -> 2
        else -> null
    }

    private fun rows(name: String): List<List<String>> =
        File(dir, name).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

    private fun list(text: String): List<String> = text.split(',').map(String::trim).filter(String::isNotEmpty)

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun sha256(text: String): String = sha256(text.toByteArray())
    }
}
