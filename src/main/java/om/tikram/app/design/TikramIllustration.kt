/*
 * Holds the fixed color palette and drawing rules for illustrations: indexed lists of skin and
 * hair tones, named colors for home fixtures and clothing grouped in nested objects, and two rule
 * strings. Everything here is constant data that callers read directly; nothing computes or
 * selects a color.
 */
package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/**
 * Illustration palette and rules.
 */
public object TikramIllustration {
    /** Skin tones. */
    public val skin: List<Color> =
        listOf(
            Color(0xFFB5744B),
            Color(0xFFA5683F),
            Color(0xFFD9A67C),
            Color(0xFF8D5A3A),
        )

    /** Hair tones. */
    public val hair: List<Color> = listOf(Color(0xFF2A1E17), Color(0xFF1B1410), Color(0xFF5A4632))

    /**
     * Several colors come as a fill and a darker line (gypsum/gypsumLine, stain/stainEdge,
     * metal/metalDark), which matches the "two tones + one darker line" rule in style.
     */
    public object Home {
        public val gypsum: Color = Color(0xFFECE6DA)

        public val gypsumLine: Color = Color(0xFFD9D2C4)

        public val stain: Color = Color(0xFFC9B693)

        public val stainEdge: Color = Color(0xFFA98A57)

        public val water: Color = Color(0xFF7CC7E0)

        public val metal: Color = Color(0xFFA9B2B5)

        public val metalDark: Color = Color(0xFF7F8A8E)

        public val breakerPanel: Color = Color(0xFFF1F3F4)

        public val breakerOn: Color = Color(0xFF1E7B45)

        public val breakerHighlight: Color = Color(0xFFF2B233)
    }

    /** Colors of the illustrated uniforms and clothing. */
    public object Uniform {
        public val alNahda: Color = Color(0xFF1F3A5F)

        public val alNahdaTrim: Color = Color(0xFF4FC3DD)

        public val kashif: Color = Color(0xFF0A7D82)

        public val dishdasha: Color = Color(0xFFF7F4EE)

        public val kumma: Color = Color(0xFFB9502C)
    }

    /**
     * Illustration style rules. No flag/emblem/royal/religious imagery. Avatars: illustrated, never a real person's face.
     */
    public const val style: String =
        "flat shapes, two tones + one darker line, rounded, no photos of people; avatars are illustrated (no faces of real people); no flag, emblem, royal or religious imagery"

    /**
     * The value is a reference text, not a color, so it must not be parsed as one.
     */
    public const val map: String = "see color.*.map"
}
