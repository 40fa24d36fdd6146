// Stand-in for the app's home service (stubs/, not part of the app): the remote-control relay between
// the TV (remote/RemoteClient) and the phones that scan its QR code. The TV connects to
// /api/remote/tv (invite headers, `?token=` to resume its room) and gets `room {room, token, joinUrl}`;
// a phone opens a WebSocket on joinUrl (/remote/{room}, `?name=`). The relay fills in `from` on the
// phones' cmd/marquee/fx and hands them to the TV, sends `phones` to the TV on every join/leave, hands
// the TV's `state` to every phone (and the last one to a phone that joins) and its `toast` to the phone
// it names; `kick` closes that phone, `rotate` gives the room a new code and token and closes its phones.
package com.pelsatia.caroke.stubs

import io.javalin.config.RoutesConfig
import io.javalin.websocket.WsContext
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class RemoteRelay(private val access: Access) {
    private class Phone(val id: String, val name: String, val color: String, val ws: WsContext) {
        fun json() = buildJsonObject { put("phoneId", id); put("name", name); put("color", color) }
    }

    private class Room(var code: String, var token: String) {
        var tv: WsContext? = null
        var host = ""
        val phones = LinkedHashMap<String, Phone>()
        var lastState: String? = null
        var joined = 0
    }

    private val rooms = ArrayList<Room>()
    private val random = SecureRandom()

    fun routes(routes: RoutesConfig) {
        routes.wsBeforeUpgrade(TV_PATH) { ctx -> access.check(ctx::header) }
        routes.ws(TV_PATH) { ws ->
            ws.onConnect { ctx -> tvConnected(ctx) }
            ws.onMessage { ctx -> fromTv(ctx, ctx.message()) }
            ws.onClose { ctx -> tvClosed(ctx) }
        }
        routes.ws("$PHONE_PATH/{room}") { ws ->
            ws.onConnect { ctx -> phoneConnected(ctx) }
            ws.onMessage { ctx -> fromPhone(ctx, ctx.message()) }
            ws.onClose { ctx -> phoneClosed(ctx) }
        }
    }

    @Synchronized
    private fun tvConnected(ctx: WsContext) {
        // A known token resumes its room (and its phones); anything else opens a new one.
        val token = ctx.queryParam("token")
        val room = rooms.firstOrNull { it.token == token } ?: Room(newCode(), newToken()).also { rooms += it }
        room.tv?.takeIf { it != ctx }?.closeSession(4000, "replaced")
        room.tv = ctx
        room.host = ctx.host().orEmpty()
        sendRoom(room)
        sendPhones(room)
    }

    @Synchronized
    private fun tvClosed(ctx: WsContext) {
        rooms.firstOrNull { it.tv == ctx }?.tv = null
    }

    @Synchronized
    private fun fromTv(ctx: WsContext, text: String) {
        val room = rooms.firstOrNull { it.tv == ctx } ?: return
        val msg = parse(text) ?: return
        when (msg.text("t")) {
            "state" -> {
                room.lastState = text
                room.phones.values.forEach { it.ws.send(text) }
            }
            "toast" -> room.phones[msg.text("to")]?.ws?.send(text)
            "kick" -> room.phones.remove(msg.text("phoneId"))?.let {
                it.ws.closeSession(4001, "kicked")
                sendPhones(room)
            }
            "rotate" -> {
                val phones = room.phones.values.toList()
                room.phones.clear()
                phones.forEach { it.ws.closeSession(4002, "rotated") }
                room.code = newCode()
                room.token = newToken()
                sendRoom(room)
                sendPhones(room)
            }
        }
    }

    @Synchronized
    private fun phoneConnected(ctx: WsContext) {
        val room = rooms.firstOrNull { it.code == ctx.pathParam("room") }
            ?: return ctx.closeSession(4404, "no such room")
        val number = ++room.joined
        val name = ctx.queryParam("name")?.trim()?.takeIf { it.isNotEmpty() } ?: "手機 $number"
        val phone = Phone(newCode(), name, COLORS[(number - 1) % COLORS.size], ctx)
        room.phones[phone.id] = phone
        room.lastState?.let { ctx.send(it) }
        sendPhones(room)
    }

    @Synchronized
    private fun phoneClosed(ctx: WsContext) {
        for (room in rooms) {
            val phone = room.phones.values.firstOrNull { it.ws == ctx } ?: continue
            room.phones.remove(phone.id)
            sendPhones(room)
        }
    }

    @Synchronized
    private fun fromPhone(ctx: WsContext, text: String) {
        val room = rooms.firstOrNull { r -> r.phones.values.any { it.ws == ctx } } ?: return
        val phone = room.phones.values.first { it.ws == ctx }
        val msg = parse(text) ?: return
        if (msg.text("t") !in FORWARDED) return
        room.tv?.send(JsonObject(msg + ("from" to phone.json())).toString())
    }

    private fun sendRoom(room: Room) {
        room.tv?.send(buildJsonObject {
            put("t", "room")
            put("room", room.code)
            put("token", room.token)
            put("joinUrl", "http://${room.host}$PHONE_PATH/${room.code}")
        }.toString())
    }

    private fun sendPhones(room: Room) {
        room.tv?.send(buildJsonObject {
            put("t", "phones")
            put("list", buildJsonArray { room.phones.values.forEach { add(it.json()) } })
        }.toString())
    }

    private fun parse(text: String): JsonObject? = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun newCode() = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")

    private fun newToken() = (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    companion object {
        const val TV_PATH = "/api/remote/tv"
        const val PHONE_PATH = "/remote"
        private val FORWARDED = setOf("cmd", "marquee", "fx")
        private const val CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        private val COLORS = listOf("#FF5C8A", "#4FC3F7", "#FFD54F", "#81C784", "#BA68C8", "#FF8A65")
    }
}
