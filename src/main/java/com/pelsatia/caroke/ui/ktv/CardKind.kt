/*
 * Binds each home-card kind to four colors passed at construction; the color properties are
 * internal, so only code in the same module can read them.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.graphics.Color

/** Semantic identity of a home card. Each kind owns one gradient pair and
 * one badge pair, fixed across themes. */
enum class CardKind(
    internal val light: Color,
    internal val deep: Color,
    internal val badgeLight: Color,
    internal val badgeDeep: Color,
) {
    /**
     * Every entry lists its colors in constructor order: gradient light, gradient deep, badge
     * light, then badge deep.
     */
    SONGS(Color(0xFFFF3D8B), Color(0xFF6B1046), Color(0xFFFF5FA2), Color(0xFFC2338A)),
    SINGERS(Color(0xFF9B5CFF), Color(0xFF331A72), Color(0xFFA07BFF), Color(0xFF5B3FD6)),
    CHARTS(Color(0xFFFF8A3D), Color(0xFF6E2A0E), Color(0xFFFFA25C), Color(0xFFE2603A)),
    THEMES(Color(0xFFFF4D6D), Color(0xFF62102A), Color(0xFFFF7088), Color(0xFFD43B62)),
    LANGUAGES(Color(0xFF22C3D6), Color(0xFF0B4058), Color(0xFF3FD8C4), Color(0xFF1F8FB8)),
    NEW_SONGS(Color(0xFFF2B632), Color(0xFF6B4706), Color(0xFFFFD25C), Color(0xFFE09A1F)),
    FAVORITES(Color(0xFFFF5C7A), Color(0xFF5E1030), Color(0xFFFF86A0), Color(0xFFCC3060)),
    HISTORY(Color(0xFF5C8DFF), Color(0xFF15285E), Color(0xFF7FA6FF), Color(0xFF3A62D0)),
}
