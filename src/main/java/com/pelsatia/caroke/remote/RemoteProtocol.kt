package com.pelsatia.caroke.remote

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Pure JSON (de)serialization for the control-website protocol. Parsing is lenient and
 * never throws: bad input yields null/best-effort, not a crash.
 */
object RemoteProtocol {

    /** Longest marquee text accepted, in code points. */
    const val MARQUEE_MAX_CHARS = 40

    /**
     * Parse one inbound relay message. Returns null for anything malformed/unknown.
     */
    fun parse(text: String): RemoteIncoming? {
        // A missing room or token makes getString throw, and non-object text fails here too. Both
        // land in the catch, so the whole message yields null.
        return try {
            val o = JSONObject(text)
            // A missing "t" reads as "" and falls through to the else branch.
            when (o.optString("t")) {
                "cmd" -> RemoteIncoming.Command(
                    op = CommandOp.fromWire(o.optString("op")),
                    rawOp = o.optString("op"),
                    number = string(o, "number"),
                    id = string(o, "id"),
                    to = if (o.has("to") && !o.isNull("to")) o.optInt("to") else null,
                    value = string(o, "value"),
                    from = o.optJSONObject("from")?.let { phone(it) },
                )
                "marquee" -> {
                    // Trimming happens before clipping, so surrounding whitespace never uses up
                    // the 40 code point budget.
                    val clipped = clip(o.optString("text").trim())
                    if (clipped.isEmpty()) null // reject empty post-trim — never push a blank strip
                    else RemoteIncoming.Marquee(
                        text = clipped,
                        style = MarqueeStyle.fromWire(o.optString("style")),
                        from = o.optJSONObject("from")?.let { phone(it) },
                    )
                }
                "fx" -> {
                    // This returns from parse itself, so an unrecognised effect produces no
                    // message at all.
                    val kind = FxKind.fromWire(o.optString("kind"))
                        ?: return null // reject unknown kinds
                    RemoteIncoming.Fx(
                        kind = kind,
                        from = o.optJSONObject("from")?.let { phone(it) },
                    )
                }
                "phones" -> {
                    // A missing list yields an empty roster. Entries that are not objects or lack
                    // a phoneId are dropped rather than failing the message.
                    val arr = o.optJSONArray("list")
                    RemoteIncoming.Phones(
                        list = arr?.let { a ->
                            (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(::phone) }
                        } ?: emptyList(),
                    )
                }
                "room" -> RemoteIncoming.Room(
                    room = o.getString("room"),
                    token = o.getString("token"),
                    joinUrl = o.optString("joinUrl"),
                )
                else -> null // unknown types ignored
            }
        } catch (e: JSONException) {
            null
        }
    }

    /** Outbound state push: `{"t":"state", now, queue, vocal, volume, key, skin}`. */
    fun state(snapshot: RemoteSnapshot): String {
        val obj = JSONObject().put("t", "state")
        val now = snapshot.now
        obj.put(
            "now",
            if (now == null) JSONObject.NULL else JSONObject()
                .put("number", now.number).put("title", now.title).put("artist", now.artist)
                .put("by", now.by ?: JSONObject.NULL)
                .put("positionMs", now.positionMs).put("durationMs", now.durationMs)
                .put("playing", now.playing),
        )
        val queue = JSONArray()
        for (q in snapshot.queue) {
            queue.put(
                JSONObject().put("id", q.id).put("number", q.number)
                    .put("title", q.title).put("artist", q.artist)
                    .put("by", q.by ?: JSONObject.NULL),
            )
        }
        obj.put("queue", queue)
        obj.put("vocal", snapshot.vocal)
        obj.put("volume", snapshot.volume)
        obj.put("key", snapshot.key)
        obj.put("skin", snapshot.skin)
        return obj.toString()
    }

    /** `{"t":"toast", to, text}` — toast addressed to a given phone. */
    fun toast(to: String, text: String): String =
        JSONObject().put("t", "toast").put("to", to).put("text", text).toString()

    /** `{"t":"kick", phoneId}` — kick message for a phone. */
    fun kick(phoneId: String): String =
        JSONObject().put("t", "kick").put("phoneId", phoneId).toString()

    /** `{"t":"rotate"}` — room rotation request. */
    fun rotate(): String =
        JSONObject().put("t", "rotate").toString()

    /** Clip to [MARQUEE_MAX_CHARS] by code points (stays valid around emoji/CJK). */
    fun clip(text: String): String =
        if (text.codePointCount(0, text.length) <= MARQUEE_MAX_CHARS) text
        else text.substring(0, text.offsetByCodePoints(0, MARQUEE_MAX_CHARS))

    /** null unless phoneId is present and non-empty; a blank name becomes "?". */
    private fun phone(o: JSONObject): RemotePhone? {
        val id = string(o, "phoneId") ?: return null
        return RemotePhone(id, o.optString("name").trim().ifEmpty { "?" }, o.optString("color"))
    }

    // Reads a scalar field as a string, accepting JSON numbers as well as strings. Whole-valued
    // numbers are normalized to a digit string (5.0 -> "5"). Missing/null/empty yields null.
    private fun string(o: JSONObject, key: String): String? {
        if (!o.has(key) || o.isNull(key)) return null
        // Only whole numbers are rewritten. For example, 7.0 becomes "7", while 7.5 keeps its
        // toString form "7.5".
        val raw = when (val v = o.get(key)) {
            is Number -> if (v.toDouble() == v.toLong().toDouble()) v.toLong().toString() else v.toString()
            else -> v.toString()
        }
        // An explicit "" is treated the same as an absent field.
        return raw.ifEmpty { null }
    }
}
