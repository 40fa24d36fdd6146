// Stand-in for the app's home service (stubs/, not part of the app): a small working replacement of
// the service the app talks to (invites, catalog, media streams, mirror jobs, app updates, the
// remote-control relay), of the
// upstream song-address API of its "direct" path and of its built-in OpenList NAS, serving what
// ../shared/notes/SERVICE.md lists, computed from a data folder (stubs/data). Tests start it in-process
// with HomeService.start(); main() runs it on 127.0.0.1 (README).
package com.pelsatia.caroke.stubs

import com.pelsatia.caroke.zh.ZhConverter
import io.javalin.Javalin
import io.javalin.compression.CompressionStrategy
import io.javalin.config.RoutesConfig
import io.javalin.http.Context
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class HomeService private constructor(private val dataDir: File, private val workDir: File) {
    /** POST /api/heartbeat bodies as received; [invite] is the caller's code ("" for the built-in key). */
    data class Heartbeat(val invite: String, val songNumber: String, val positionMs: Long, val durationMs: Long, val playing: Boolean)

    /** POST /api/mirror calls (the app's prefetch notify). */
    data class MirrorRequest(val invite: String, val songNumber: String)

    /** POST /api/device-report bodies; [screenshot] is the decoded image, if one was sent. */
    data class DeviceReport(val id: String, val invite: String, val info: JsonObject, val note: String, val screenshot: ByteArray?)

    val heartbeats: MutableList<Heartbeat> = CopyOnWriteArrayList()
    val mirrorRequests: MutableList<MirrorRequest> = CopyOnWriteArrayList()
    val deviceReports: MutableList<DeviceReport> = CopyOnWriteArrayList()

    private val zh = ZhConverter.fromClasspath()

    @Volatile private var data = ServiceData(dataDir)
    @Volatile private var catalog = CatalogFile(data, workDir, zh)
    private val access = Access { data }
    private val downloads = Downloads()
    private val openList = OpenList { data }
    private val relay = RemoteRelay(access)

    /** Media files handed out by the upstream address call, by one-time token. */
    private val upstreamFiles = ConcurrentHashMap<String, String>()

    private lateinit var app: Javalin

    /** http://127.0.0.1:port, the base URL of the home service, the upstream API and the OpenList NAS. */
    lateinit var url: String
        private set

    /** Reads the data folder again and rebuilds the catalog (a changed song list gives a new version). */
    fun reload() {
        data = ServiceData(dataDir)
        catalog = CatalogFile(data, workDir, zh)
    }

    fun stop() {
        app.stop()
    }

    private fun start(host: String, port: Int): HomeService {
        app = Javalin.create { config ->
            config.startup.showJavalinBanner = false
            config.startup.showOldJavalinVersionWarning = false
            // The catalog is a gzip file of its own; nothing is compressed on the way.
            config.http.compressionStrategy = CompressionStrategy.NONE
            config.routes.exception(Denied::class.java) { e, ctx ->
                ctx.reply(e.status, buildJsonObject {
                    put(if (e.code == null) "reason" else "error", e.message)
                    e.code?.let { put("code", it) }
                })
            }
            homeRoutes(config.routes)
            upstreamRoutes(config.routes)
            openList.routes(config.routes)
            relay.routes(config.routes)
        }.start(host, port)
        url = "http://$host:${app.port()}"
        return this
    }

    /** The home service: every call carries an invite (X-Caroke-Invite) or the built-in key. */
    private fun homeRoutes(routes: RoutesConfig) {
        routes.get("/api/me") { ctx ->
            val invite = invite(ctx)
            ctx.reply(200, buildJsonObject {
                put("name", invite.name)
                put("role", invite.role)
                put("allowFetch", invite.allowFetch)
                invite.maxConcurrent?.let { put("maxConcurrent", it) }
                invite.dailyLimit?.let { put("dailyLimit", it) }
                put("todayCount", access.todayCount(invite))
                invite.expires?.let { put("expiresAt", it) }
                put("china", invite.china)
            })
        }
        routes.get("/api/health") { ctx ->
            invite(ctx)
            val jobs = downloads.active()
            val writable = Files.isWritable(data.mediaDir.toPath())
            ctx.reply(if (writable) 200 else 503, buildJsonObject {
                put("songsWritable", writable)
                put("queued", jobs.count { it.state == "queued" })
                put("downloading", jobs.count { it.state == "downloading" })
                put("jobs", buildJsonArray { jobs.forEach { add(it) } })
            })
        }
        routes.get("/api/catalog/meta") { ctx ->
            invite(ctx)
            val c = catalog
            ctx.reply(200, buildJsonObject {
                put("version", c.version)
                put("songCount", c.songCount)
                put("sizeBytes", c.gz.length())
                put("sha256", c.sha256)
            })
        }
        routes.get("/api/catalog") { ctx ->
            invite(ctx)
            ctx.sendFile(catalog.gz, "application/gzip")
        }
        routes.get("/api/library") { ctx ->
            val library = invite(ctx).library
                ?: return@get ctx.reply(404, buildJsonObject { put("error", "這個邀請沒有歌庫限制") })
            val version = ServiceData.sha256(library.joinToString(",")).take(12)
            ctx.reply(200, buildJsonObject {
                put("version", version)
                if (ctx.queryParam("since") == version) put("unchanged", true)
                else put("numbers", buildJsonArray { library.forEach { add(JsonPrimitive(it)) } })
            })
        }
        routes.get("/api/stream/{n}") { ctx ->
            val invite = invite(ctx)
            val song = song(ctx)
            access.checkFetch(invite, song.number)
            val media = data.mediaDir.resolve(song.file)
            if (song.download == null || !media.isFile) throw Denied(404, null, "家裡的服務找不到這首歌的來源")
            val queue = ctx.header("X-Caroke-Queue") == "1"
            if (queue) access.countPlay(invite, song.number)
            if (!downloads.onHand(song)) {
                if (queue) downloads.request(song, invite, media.length())
                val status = downloads.status(song)
                return@get ctx.reply(503, buildJsonObject {
                    put("state", "queued")
                    put("ahead", downloads.ahead(song))
                    put("reason", if (status.state == "downloading") "下載中" else "排隊下載中")
                })
            }
            data.voiceChannel(song.file)?.let { ctx.header("X-Caroke-Voice-Channel", it.toString()) }
            ctx.sendFile(media, contentType(song.file))
        }
        routes.post("/api/mirror") { ctx ->
            val invite = invite(ctx)
            val number = bodyJson(ctx).text("songNumber")
            val song = data.song(number) ?: throw Denied(404, null, "沒有這首歌：$number")
            access.checkFetch(invite, number)
            mirrorRequests += MirrorRequest(invite.code, number)
            downloads.request(song, invite, data.mediaDir.resolve(song.file).length())
            ctx.reply(200, downloads.status(song))
        }
        routes.get("/api/mirror/{n}") { ctx ->
            invite(ctx)
            ctx.reply(200, downloads.status(song(ctx)))
        }
        routes.post("/api/heartbeat") { ctx ->
            val invite = invite(ctx)
            val body = bodyJson(ctx)
            heartbeats += Heartbeat(
                invite.code, body.text("songNumber"), body.long("positionMs"), body.long("durationMs"),
                (body["playing"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
            ctx.reply(200, buildJsonObject { put("ok", true) })
        }
        routes.get("/api/audio/{n}") { ctx ->
            invite(ctx)
            val audio = data.audio[song(ctx).number]
                ?: return@get ctx.reply(404, buildJsonObject { put("error", "沒有這首歌的換軌資料") })
            ctx.reply(200, buildJsonObject {
                audio.vocalTrack?.let { put("vocalTrack", it) }
                put("accompanimentGainDb", audio.accompanimentGainDb)
            })
        }
        routes.get("/api/singer-image/{n}") { ctx ->
            invite(ctx)
            val singer = data.singers.firstOrNull { it.number == ctx.pathParam("n") && it.hasImage }
                ?: return@get ctx.reply(404, buildJsonObject { put("error", "沒有這位歌手的照片") })
            ctx.contentType("image/png").result(placeholderPng(singer.number))
        }
        routes.post("/api/device-report") { ctx ->
            val invite = invite(ctx)
            val body = bodyJson(ctx)
            val info = body["info"] as? JsonObject ?: throw Denied(400, null, "缺少裝置資訊")
            val screenshot = body.text("screenshot").takeIf { it.isNotEmpty() }?.let {
                runCatching { Base64.getDecoder().decode(it) }.getOrElse { throw Denied(400, null, "截圖不是 base64") }
            }
            val id = "R%04d".format(deviceReports.size + 1)
            deviceReports += DeviceReport(id, invite.code, info, body.text("note"), screenshot)
            ctx.reply(200, buildJsonObject { put("id", id) })
        }
        routes.post("/api/direct/{n}") { ctx ->
            val invite = invite(ctx)
            if (!invite.china) throw Denied(404, null, "這個邀請不走直連")
            val song = song(ctx)
            access.countPlay(invite, song.number)
            val params = buildJsonObject {
                put("UserId", invite.code.hashCode() and 0xfffff)
                put("SongNumber", song.number)
            }
            val form = listOf("VER" to "10.0", "CMD" to "GET_SONGADDR", "PARAMS" to params.toString())
                .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            ctx.reply(200, buildJsonObject {
                put("url", "${base(ctx)}/upstream/address")
                put("method", "POST")
                put("contentType", "application/x-www-form-urlencoded; charset=UTF-8")
                put("body", form)
            })
        }
        routes.get("/api/app/latest") { ctx ->
            invite(ctx)
            val release = data.release?.takeIf { it.file.isFile }
                ?: return@get ctx.reply(404, buildJsonObject { put("error", "沒有新版") })
            ctx.reply(200, buildJsonObject {
                put("versionCode", release.versionCode)
                put("versionName", release.versionName)
                put("sizeBytes", release.file.length())
                put("sha256", ServiceData.sha256(release.file.readBytes()))
                put("notes", release.notes)
            })
        }
        routes.get("/api/app/apk") { ctx ->
            invite(ctx)
            val file = data.release?.file?.takeIf { it.isFile } ?: throw Denied(404, null, "沒有新版")
            ctx.sendFile(file, "application/vnd.android.package-archive")
        }
    }

    /** The upstream song-address API the "direct" path posts to (no invite: the body is the request). */
    private fun upstreamRoutes(routes: RoutesConfig) {
        routes.post("/upstream/address") { ctx ->
            val form = ctx.body().split('&').associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val params = runCatching { Json.parseToJsonElement(form["PARAMS"].orEmpty()).jsonObject }.getOrNull()
            val song = params?.text("SongNumber")?.let { data.song(it) }
            ctx.reply(200, buildJsonObject {
                when {
                    form["CMD"] != "GET_SONGADDR" || params == null -> {
                        put("Result", -1)
                        put("Description", "不支援的請求")
                    }
                    song == null -> {
                        put("Result", -2)
                        put("Description", "查無此歌曲")
                    }
                    song.download == null -> {
                        put("Result", 0)
                        putJsonObject("Rights") {
                            put("Code", 3)
                            put("Reason", "此歌曲暫無播放權限")
                        }
                    }
                    else -> {
                        val token = UUID.randomUUID().toString().replace("-", "")
                        upstreamFiles[token] = song.file
                        put("Result", 0)
                        putJsonObject("Rights") { put("Code", 0) }
                        put("FileUrl", "${base(ctx)}/upstream/file/$token/${song.file}")
                        put("VoiceChannel", data.voiceChannel(song.file) ?: 0)
                        put("FileName", song.file)
                    }
                }
            })
        }
        routes.get("/upstream/file/{token}/{name}") { ctx ->
            val name = upstreamFiles[ctx.pathParam("token")]?.takeIf { it == ctx.pathParam("name") }
                ?: throw Denied(404, null, "連結無效")
            ctx.sendFile(data.mediaDir.resolve(name), contentType(name))
        }
    }

    private fun invite(ctx: Context): StubInvite = access.check(ctx::header)

    private fun song(ctx: Context): StubSong =
        ctx.pathParam("n").let { data.song(it) ?: throw Denied(404, null, "沒有這首歌：$it") }

    private fun bodyJson(ctx: Context): JsonObject =
        runCatching { Json.parseToJsonElement(ctx.body()).jsonObject }.getOrElse { throw Denied(400, null, "內文不是 JSON 物件") }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

    private val JsonObject.state get() = text("state")

    private fun contentType(file: String) = when (file.substringAfterLast('.').lowercase()) {
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        else -> "application/octet-stream"
    }

    companion object {
        /**
         * Starts the service on [host]:[port] (0 = a free port) serving [dataDir]; the catalog database is built
         * into [workDir].
         */
        fun start(
            port: Int = 0,
            dataDir: File = File("stubs/data"),
            workDir: File = Files.createTempDirectory("home-service").toFile(),
            host: String = "127.0.0.1",
        ): HomeService {
            // Jetty's and Javalin's start-up lines stay out of the test output; warnings still show.
            System.getProperties().putIfAbsent("org.slf4j.simpleLogger.defaultLogLevel", "warn")
            return HomeService(dataDir, workDir).start(host, port)
        }
    }
}

/** `main [port] [data folder] [work folder]`: runs the stand-in until stopped (README). */
fun main(args: Array<String>) {
    val service = HomeService.start(
        port = args.getOrNull(0)?.toInt() ?: 8787,
        dataDir = File(args.getOrNull(1) ?: "stubs/data"),
        workDir = File(args.getOrNull(2) ?: "target/home-service"),
    )
    println("Home service stand-in on ${service.url} (data: ${args.getOrNull(1) ?: "stubs/data"})")
    Thread.currentThread().join()
}
