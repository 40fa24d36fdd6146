// Stand-in for the app's home service (stubs/, not part of the app): the built-in OpenList NAS the app
// reaches through NasConfig/OpenListClient (login, fs/get, /ping and signed /d/ raw files). The media
// folder of the data appears under the `openlist_root` setting.
package com.pelsatia.caroke.stubs

import io.javalin.config.RoutesConfig
import io.javalin.http.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class OpenList(private val data: () -> ServiceData) {
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    fun routes(routes: RoutesConfig) {
        routes.get("/ping") { it.result("pong") }
        routes.post("/api/auth/login") { ctx ->
            val body = body(ctx)
            val user = data().setting("openlist_username")
            if (user.isEmpty() || body["username"] != user || body["password"] != data().setting("openlist_password")) {
                return@post answer(ctx, 400, "password is incorrect", null)
            }
            val token = UUID.randomUUID().toString()
            tokens += token
            answer(ctx, 200, "success", buildJsonObject { put("token", token) })
        }
        routes.post("/api/fs/get") { ctx ->
            if (data().setting("openlist_username").isNotEmpty() && ctx.header("Authorization")?.let(tokens::contains) != true) {
                return@post answer(ctx, 401, "token is invalidated", null)
            }
            val path = "/" + body(ctx)["path"].orEmpty().split('/').filter(String::isNotEmpty).joinToString("/")
            val root = data().setting("openlist_root").trimEnd('/')
            val file = data().mediaDir.resolve(path.substringAfterLast('/'))
            // Only the folders on the way to openlist_root and files lying directly inside it are
            // found here, unlike OpenList, which resolves any path of its mounted storage; deeper
            // paths give "object not found".
            when {
                root.startsWith(path) && (path == "/" || root == path || root[path.length] == '/') ->
                    answer(ctx, 200, "success", entry(path.substringAfterLast('/'), true, 0, ""))
                path.substringBeforeLast('/') == root && file.isFile ->
                    answer(ctx, 200, "success", entry(file.name, false, file.length(), "${base(ctx)}/d$path?sign=${sign(path)}"))
                else -> answer(ctx, 500, "failed get objs: object not found", null)
            }
        }
        routes.get("/d/<path>") { ctx ->
            val path = "/" + ctx.pathParam("path")
            val file = data().mediaDir.resolve(path.substringAfterLast('/'))
            if (ctx.queryParam("sign") != sign(path)) return@get answer(ctx, 401, "sign mismatch", null, http = 401)
            if (path.substringBeforeLast('/') != data().setting("openlist_root").trimEnd('/') || !file.isFile) {
                return@get answer(ctx, 404, "object not found", null, http = 404)
            }
            ctx.sendFile(file, "application/octet-stream")
        }
    }

    private fun sign(path: String) = ServiceData.sha256(data().setting("openlist_password") + path).take(16)

    private fun entry(name: String, dir: Boolean, size: Long, rawUrl: String) = buildJsonObject {
        put("name", name)
        put("is_dir", dir)
        put("size", size)
        put("raw_url", rawUrl)
    }

    private fun body(ctx: Context): Map<String, String> =
        runCatching { Json.parseToJsonElement(ctx.body()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
            .mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }

    /** The API answers HTTP 200 with its own code in the body; a raw file refused answers [http] too. */
    private fun answer(ctx: Context, code: Int, message: String, data: JsonObject?, http: Int = 200) = ctx.reply(
        http,
        buildJsonObject {
            put("code", code)
            put("message", message)
            put("data", data ?: JsonNull)
        },
    )
}

/** scheme://host:port the request reached, for absolute URLs in answers. */
fun base(ctx: Context): String = "${ctx.scheme()}://${ctx.host()}"
