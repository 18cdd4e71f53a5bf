/*
 * Builds a fixed light or dark colour palette from one boolean, choosing every colour once when
 * the object is constructed. The top-level class holds the standard Material 3 tonal roles and the
 * app's own roles, and it owns three nested groups (Mode, Category, MapColors) plus a six-entry
 * chart list. Each nested group gets the same dark flag, so one TikramColors instance stays
 * internally consistent. Nothing is mutable or computed later, and many roles repeat the same
 * literal colour rather than referring to each other.
 */
package om.tikram.app.design

import androidx.compose.ui.graphics.Color
import kotlin.collections.listOf

/**
 * Full colour palette per mode.
 */
class TikramColors(val dark: Boolean) {

    // ── M3 tonal roles ──────────────────────────────────────────────────────
    val primary: Color = if (dark) Color(0xFF4ED3D6) else Color(0xFF0A7D82)
    val onPrimary: Color = if (dark) Color(0xFF00373A) else Color(0xFFFFFFFF)
    /**
     * Color(Long) reads the literal as 0xAARRGGBB, so the leading FF makes the colour fully
     * opaque. Wrapping the if inside Color(...) gives the same result as choosing between two
     * Color(...) calls, and the file uses both forms.
     */
    val primaryContainer: Color = Color(if (dark) 0xFF0D4B4F else 0xFFC7F1F0)
    val onPrimaryContainer: Color = Color(if (dark) 0xFFB2EEEE else 0xFF00373A)
    /**
     * Holds primary's two values swapped, so a dark palette gets the light primary and the
     * reverse; if primary changes, edit this too.
     */
    val inversePrimary: Color = if (dark) Color(0xFF0A7D82) else Color(0xFF4ED3D6)

    val secondary: Color = if (dark) Color(0xFFF6B75A) else Color(0xFF7A5200)
    val onSecondary: Color = if (dark) Color(0xFF3A2400) else Color(0xFFFFFFFF)
    val secondaryContainer: Color = if (dark) Color(0xFF4A3300) else Color(0xFFFFE3B3)
    val onSecondaryContainer: Color = if (dark) Color(0xFFFFE3B3) else Color(0xFF3A2400)

    /**
     * The three roles that follow repeat the same literals as ember, emberContainer and
     * onEmberContainer below, and the two sets do not track each other automatically.
     */
    val tertiary: Color = if (dark) Color(0xFFFF9E7A) else Color(0xFFC2410C)
    val onTertiary: Color = if (dark) Color(0xFF4A1500) else Color(0xFFFFFFFF)
    val tertiaryContainer: Color = if (dark) Color(0xFF5A2100) else Color(0xFFFFE3D5)
    val onTertiaryContainer: Color = if (dark) Color(0xFFFFD9CC) else Color(0xFF7A2A00)

    val error: Color = Color(if (dark) 0xFFFFB4AB else 0xFFB3261E)
    /**
     * Its dark value is the same literal as onTertiary's dark value, not the darker shade used by
     * onErrorContainer's light counterpart.
     */
    val onError: Color = if (dark) Color(0xFF4A1500) else Color(0xFFFFFFFF)
    val errorContainer: Color = if (dark) Color(0xFF5C1A14) else Color(0xFFFFDAD6)
    val onErrorContainer: Color = if (dark) Color(0xFFFFDAD6) else Color(0xFF410002)

    val surface: Color = if (dark) Color(0xFF0F1A1C) else Color(0xFFF6F3EE)
    /**
     * Refers to surface rather than repeating a literal, so background always equals surface in
     * both modes.
     */
    val background: Color = surface
    val onSurface: Color = if (dark) Color(0xFFE8EEEC) else Color(0xFF1B2423)
    val onSurfaceVariant: Color = Color(if (dark) 0xFFB7C3C0 else 0xFF4A5553)
    /**
     * Across the five container roles, dark mode gets lighter step by step from Lowest to Highest
     * and light mode gets darker, starting at white; keep that order when adding or retuning a
     * step.
     */
    val surfaceContainerLowest: Color = if (dark) Color(0xFF0A1213) else Color(0xFFFFFFFF)
    val surfaceContainerLow: Color = Color(if (dark) 0xFF132022 else 0xFFF0ECE5)
    val surfaceContainer: Color = Color(if (dark) 0xFF172527 else 0xFFEEEAE2)
    val surfaceContainerHigh: Color = Color(if (dark) 0xFF1D2D2F else 0xFFE6E1D8)
    val surfaceContainerHighest: Color = Color(if (dark) 0xFF213133 else 0xFFDDD8CE)
    val surfaceVariant: Color = Color(if (dark) 0xFF2A3A3C else 0xFFE2DDD4)
    val outline: Color = Color(if (dark) 0xFF8C9997 else 0xFF6B7472)
    val outlineVariant: Color = Color(if (dark) 0xFF3A4A4C else 0xFFCBD1CE)
    /**
     * inverseSurface and inverseOnSurface are onSurface and surface with the modes swapped,
     * written out again as literals.
     */
    val inverseSurface: Color = if (dark) Color(0xFFE8EEEC) else Color(0xFF1B2423)
    val inverseOnSurface: Color = if (dark) Color(0xFF1B2423) else Color(0xFFF6F3EE)
    /**
     * Scrim is the only translucent top-level role: alpha 0x99 is 153/255, about 60% opacity, in
     * dark mode; alpha 0x73 is 115/255, about 45%, over the light onSurface shade.
     */
    val scrim: Color = if (dark) Color(0x99000000) else Color(0x731B2423)
    /**
     * Same literals as primary.
     */
    val surfaceTint: Color = if (dark) Color(0xFF4ED3D6) else Color(0xFF0A7D82)

    // ── Tikram product roles ────────────────────────────────────────────────
    val band: Color = Color(if (dark) 0xFF0F3B44 else 0xFF0E8A8E)
    val bandDeep: Color = Color(if (dark) 0xFF0A2A38 else 0xFF0A5C78)
    val onBand: Color = if (dark) Color(0xFFE8EEEC) else Color(0xFFFFFFFF)
    /**
     * The L suffix changes nothing here, because a hex literal this large is already a Long in
     * Kotlin.
     */
    val onBandMuted: Color = Color(if (dark) 0xFF8FD0D0L else 0xFFBDECEAL)
    /**
     * brassDecor and brassText match in dark mode, but in light mode the text role uses the darker
     * secondary shade while the decor role uses the brighter honey shade.
     */
    val brassDecor: Color = if (dark) Color(0xFFF6B75A) else Color(0xFFF2B233)
    val brassText: Color = if (dark) Color(0xFFF6B75A) else Color(0xFF7A5200)
    val clayDecor: Color = Color(if (dark) 0xFFF29273 else 0xFFB9502C)
    /**
     * honey, markEye, MapColors.home and light brassDecor share the same literals.
     */
    val honey: Color = if (dark) Color(0xFFF6B75A) else Color(0xFFF2B233)
    /**
     * The only role here with one value for both modes: the dark onSurface shade from light mode.
     */
    val onHoney: Color = Color(0xFF1B2423)
    val honeyContainer: Color = if (dark) Color(0xFF4A3300) else Color(0xFFFFE3B3)
    val ember: Color = if (dark) Color(0xFFFF9E7A) else Color(0xFFC2410C)
    val emberContainer: Color = if (dark) Color(0xFF5A2100) else Color(0xFFFFE3D5)
    val onEmberContainer: Color = if (dark) Color(0xFFFFD9CC) else Color(0xFF7A2A00)
    val success: Color = Color(if (dark) 0xFF7BD69A else 0xFF1E7B45)
    val successContainer: Color = Color(if (dark) 0xFF1C4A2B else 0xFFD3F1DC)
    val onSuccessContainer: Color = Color(if (dark) 0xFFCBEFD3 else 0xFF0B3A1D)
    val warn: Color = if (dark) Color(0xFFF6B75A) else Color(0xFF9A5B00)
    val warnContainer: Color = if (dark) Color(0xFF4A3300) else Color(0xFFFFE8C2)
    /**
     * info and infoContainer use the same literals as Category.Plumb's accent and container.
     */
    val info: Color = Color(if (dark) 0xFF8AB0FF else 0xFF2E6BE0)
    val infoContainer: Color = Color(if (dark) 0xFF1E2F5C else 0xFFDCE7FF)
    /**
     * markStroke equals primary, and markEye equals honey.
     */
    val markStroke: Color = if (dark) Color(0xFF4ED3D6) else Color(0xFF0A7D82)
    val markEye: Color = if (dark) Color(0xFFF6B75A) else Color(0xFFF2B233)
    /**
     * In dark mode card matches surfaceContainer; in light mode it matches surfaceContainerLowest
     * (white).
     */
    val card: Color = if (dark) Color(0xFF172527) else Color(0xFFFFFFFF)
    val chip: Color = Color(if (dark) 0xFF213133 else 0xFFEEEAE2)
    /**
     * Same literals as surfaceVariant.
     */
    val line: Color = Color(if (dark) 0xFF2A3A3C else 0xFFE2DDD4)

    /**
     * Each TikramColors instance builds its own nested groups from its dark flag, so they cannot
     * disagree with the parent's mode.
     */
    val mode: Mode = Mode(dark)
    val category: Category = Category(dark)
    val map: MapColors = MapColors(dark)
    /**
     * Holds exactly six colours per mode, so List.get throws for any index outside 0..5. In order
     * they repeat the accents of Ac, Plumb, Clay, Appl, Garden and Paint, copied as literals, so
     * changing a category accent does not change the chart.
     */
    val chart: List<Color> = if (dark) {
        listOf(
            Color(0xFF4FC3DD), Color(0xFF8AB0FF), Color(0xFFF29273),
            Color(0xFFA79CFF), Color(0xFF8FD07E), Color(0xFFF58AB8),
        )
    } else {
        listOf(
            Color(0xFF1097B5), Color(0xFF2E6BE0), Color(0xFFB9502C),
            Color(0xFF6357D9), Color(0xFF3B8A2F), Color(0xFFD6367C),
        )
    }

    /**
     * Groups four accent sets with the same shape: accent, container, on (content over the
     * container) and text.
     */
    class Mode(val dark: Boolean) {
        val fixed: Fixed = Fixed(dark)
        val inspect: Inspect = Inspect(dark)
        val quote: Quote = Quote(dark)
        val plan: Plan = Plan(dark)

        /**
         * Repeats primary, primaryContainer and onPrimaryContainer; accent and text are the same
         * colour in both modes.
         */
        class Fixed(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFF4ED3D6) else Color(0xFF0A7D82)
            val container: Color = Color(if (dark) 0xFF0D4B4F else 0xFFC7F1F0)
            val on: Color = Color(if (dark) 0xFFB2EEEE else 0xFF00373A)
            val text: Color = if (dark) Color(0xFF4ED3D6) else Color(0xFF0A7D82)
        }
        class Inspect(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFF6B75A) else Color(0xFFC98A00)
            val container: Color = if (dark) Color(0xFF5A3D00) else Color(0xFFFFE3B3)
            /**
             * The condition here is written as !dark, so the first literal is the light value; the
             * result matches the pattern elsewhere (dark gets the pale shade).
             */
            val on: Color = Color(if (!dark) 0xFF3A2400 else 0xFFFFE3B3)
            val text: Color = if (dark) Color(0xFFF6B75A) else Color(0xFF7A5200)
        }
        class Quote(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFF9FB0FF) else Color(0xFF4553C5)
            val container: Color = Color(if (dark) 0xFF2F3A8A else 0xFFE2E4FF)
            val on: Color = Color(if (dark) 0xFFDDE1FF else 0xFF1A2370)
            val text: Color = if (dark) Color(0xFF9FB0FF) else Color(0xFF4553C5)
        }
        /**
         * accent and text equal success in both modes; container equals successContainer only in
         * dark mode, and the light container is a slightly different shade.
         */
        class Plan(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFF7BD69A) else Color(0xFF1E7B45)
            val container: Color = Color(if (dark) 0xFF1C4A2B else 0xFFDDF3E0)
            val on: Color = Color(if (dark) 0xFFCBEFD3 else 0xFF0B3A1D)
            val text: Color = if (dark) Color(0xFF7BD69A) else Color(0xFF1E7B45)
        }
    }

    /**
     * Each category set has only accent, container and text, with no on role; in dark mode text
     * always equals accent, and in light mode text is usually a darker shade.
     */
    class Category(val dark: Boolean) {
        val ac: Ac = Ac(dark)
        val plumb: Plumb = Plumb(dark)
        val elec: Elec = Elec(dark)
        val appl: Appl = Appl(dark)
        val water: Water = Water(dark)
        val paint: Paint = Paint(dark)
        val wood: Wood = Wood(dark)
        val clay: Clay = Clay(dark)
        val garden: Garden = Garden(dark)
        val pool: Pool = Pool(dark)
        val pest: Pest = Pest(dark)
        val clean: Clean = Clean(dark)
        val movers: Movers = Movers(dark)
        val cctv: Cctv = Cctv(dark)
        val handy: Handy = Handy(dark)

        class Ac(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFF4FC3DD) else Color(0xFF1097B5)
            val container: Color = Color(if (dark) 0xFF0E3F4A else 0xFFD2F2F8)
            val text: Color = if (dark) Color(0xFF4FC3DD) else Color(0xFF076A6C)
        }
        class Plumb(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFF8AB0FF) else Color(0xFF2E6BE0)
            val container: Color = Color(if (dark) 0xFF1E2F5C else 0xFFDCE7FF)
            val text: Color = if (dark) Color(0xFF8AB0FF) else Color(0xFF1F4FB0)
        }
        class Elec(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFF5B84A) else Color(0xFFBE7100)
            val container: Color = Color(if (dark) 0xFF4A3300 else 0xFFFFE9BF)
            val text: Color = if (dark) Color(0xFFF5B84A) else Color(0xFF7E4A00)
        }
        class Appl(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFA79CFF) else Color(0xFF6357D9)
            val container: Color = Color(if (dark) 0xFF2A2560 else 0xFFE6E3FF)
            val text: Color = if (dark) Color(0xFFA79CFF) else Color(0xFF4A3FB5)
        }
        /**
         * Unlike most categories, Water's light text is the same as its light accent.
         */
        class Water(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFF8FA6E8) else Color(0xFF23408F)
            val container: Color = Color(if (dark) 0xFF1C2A52 else 0xFFDCE2F6)
            val text: Color = if (dark) Color(0xFF8FA6E8) else Color(0xFF23408F)
        }
        class Paint(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFF58AB8) else Color(0xFFD6367C)
            val container: Color = Color(if (dark) 0xFF4A1A30 else 0xFFFDDCEA)
            val text: Color = if (dark) Color(0xFFF58AB8) else Color(0xFFA8215C)
        }
        class Wood(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFD9A06E) else Color(0xFF9A5B2B)
            val container: Color = Color(if (dark) 0xFF3E2A18 else 0xFFF3E3D5)
            val text: Color = if (dark) Color(0xFFD9A06E) else Color(0xFF7A4520)
        }
        class Clay(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFF29273) else Color(0xFFB9502C)
            val container: Color = Color(if (dark) 0xFF4A2416 else 0xFFFADFD4)
            val text: Color = if (dark) Color(0xFFF29273) else Color(0xFF93401F)
        }
        class Garden(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFF8FD07E) else Color(0xFF3B8A2F)
            val container: Color = Color(if (dark) 0xFF1F3A1A else 0xFFDDF2D6)
            val text: Color = if (dark) Color(0xFF8FD07E) else Color(0xFF2D6B24)
        }
        class Pool(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFF6BD3BF) else Color(0xFF1B9E86)
            val container: Color = Color(if (dark) 0xFF0F3A33 else 0xFFD3F3EA)
            val text: Color = if (dark) Color(0xFF6BD3BF) else Color(0xFF0C6B58)
        }
        class Pest(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFC6D25A) else Color(0xFF6E7A0E)
            val container: Color = Color(if (dark) 0xFF2E3308 else 0xFFEEF3C8)
            val text: Color = if (dark) Color(0xFFC6D25A) else Color(0xFF4F5A00)
        }
        class Clean(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFD0A6F0) else Color(0xFF9B59C7)
            val container: Color = Color(if (dark) 0xFF37204A else 0xFFF0E3FA)
            val text: Color = if (dark) Color(0xFFD0A6F0) else Color(0xFF7A3EA6)
        }
        class Movers(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFE2C05A) else Color(0xFF9C7A1E)
            val container: Color = Color(if (dark) 0xFF3A2E08 else 0xFFF5EAC5)
            val text: Color = if (dark) Color(0xFFE2C05A) else Color(0xFF6B5200)
        }
        class Cctv(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFA9C0D4) else Color(0xFF3F5A70)
            val container: Color = Color(if (dark) 0xFF22303C else 0xFFDFE7EE)
            val text: Color = if (dark) Color(0xFFA9C0D4) else Color(0xFF2F4858)
        }
        class Handy(val dark: Boolean) {
            val accent: Color = if (dark) Color(0xFFFF9A7E) else Color(0xFFD9532F)
            val container: Color = Color(if (dark) 0xFF4A1E12 else 0xFFFFDFD6)
            val text: Color = if (dark) Color(0xFFFF9A7E) else Color(0xFFA23A1C)
        }
    }

    /**
     * block repeats surfaceContainerHigh, route repeats primary and home repeats honey, all as
     * separate literals; light road is plain white.
     */
    class MapColors(val dark: Boolean) {
        val ground: Color = Color(if (dark) 0xFF1A2A2C else 0xFFEFEBE3)
        val road: Color = Color(if (dark) 0xFF2C3E40 else 0xFFFFFFFF)
        val block: Color = Color(if (dark) 0xFF213133 else 0xFFE6E1D8)
        val green: Color = Color(if (dark) 0xFF1F3A2A else 0xFFD6E8CC)
        val water: Color = Color(if (dark) 0xFF153A44 else 0xFFC9E6EE)
        val route: Color = if (dark) Color(0xFF4ED3D6) else Color(0xFF0A7D82)
        val home: Color = if (dark) Color(0xFFF6B75A) else Color(0xFFF2B233)
    }
}
