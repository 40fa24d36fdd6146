package com.pelsatia.caroke.brand

import android.content.Context
import com.pelsatia.caroke.R
import org.json.JSONObject

/** The baked brand-text glyph set (R.raw.brand_text): the latin and CJK titles, the English subtitle
 *  (en) and the tagline runs, each pre-split into glyphs. */
class BrandText(
    val latin: GlyphRun,
    val cjk: GlyphRun,
    val english: GlyphRun,
    private val tags: Map<String, GlyphRun>,
) {
    /** The baked run to draw for one of the supported tagline fragments. */
    fun tag(tagline: Tagline): GlyphRun = tags.getValue(tagline.frag)

    companion object {
        /** Scale of the CJK title, and the gap between the latin and CJK titles. */
        const val CJK_SCALE = 0.56f
        const val CJK_GAP = 22f

        // Two threads loading at once may both parse, and either result is kept.
        @Volatile private var cached: BrandText? = null

        // After the first load, context is ignored and the cached set is returned.
        fun load(context: Context): BrandText = cached
            ?: context.resources.openRawResource(R.raw.brand_text).bufferedReader().use { it.readText() }
                .let(::parse).also { cached = it }

        fun parse(json: String): BrandText {
            // This local run shadows the standard library's run inside parse.
            fun run(o: JSONObject): GlyphRun {
                val arr = o.getJSONArray("glyphs")
                return GlyphRun(
                    glyphs = (0 until arr.length()).map { j ->
                        val g = arr.getJSONObject(j)
                        // single() throws unless "ch" is exactly one UTF-16 char, so a surrogate
                        // pair or an empty string fails.
                        BrandGlyph(g.getString("ch").single(), g.getString("d"), g.getDouble("x").toFloat(), g.getDouble("adv").toFloat())
                    },
                    width = o.getDouble("width").toFloat(),
                )
            }

            // Any missing key makes JSONObject throw. tag() throws for a fragment that has no
            // entry under "tags".
            val obj = JSONObject(json); val tags = obj.getJSONObject("tags")
            return BrandText(
                run(obj.getJSONObject("latin")),
                run(obj.getJSONObject("cjk")),
                run(obj.getJSONObject("en")),
                tags.keys().asSequence().associateWith { run(tags.getJSONObject(it)) },
            )
        }
    }
}
