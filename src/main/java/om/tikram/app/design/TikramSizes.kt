/*
 * Defines fixed dimension tokens in dp for touch targets, bars, rows, the composer, avatars, the
 * mark and meters. Each is an independent constant that no code here computes. catTile here is a
 * 58dp tile size, separate from the 20dp corner radius of the same name in TikramShapes.
 */
package om.tikram.app.design

import androidx.compose.ui.unit.dp

object TikramSizes {

    /**
     * Floor for touch targets; touchPrimary and touchUstad both sit above it at 56dp.
     */
    val touchMin = 48.dp
    val touchPrimary = 56.dp

    /** Ustad screen primary actions. */
    val touchUstad = 56.dp

    // ── Bars and rows ───────────────────────────────────────────────────────
    val appBar = 56.dp
    val statusBar = 44.dp
    val bottomNav = 80.dp

    val listRow = 56.dp
    val listRowTwoLine = 72.dp

    // ── Composer and mic ────────────────────────────────────────────────────
    val composerField = 48.dp
    /**
     * The home mic is 88dp, larger than the 56dp composer mic.
     */
    val micHome = 88.dp
    val micComposer = 56.dp

    // ── Avatars ─────────────────────────────────────────────────────────────
    val avatar = 48.dp
    val avatarHero = 92.dp

    // ── The mark ────────────────────────────────────────────────────────────
    val markAppBar = 36.dp
    val markThinking = 30.dp
    val markIntro = 96.dp
    /**
     * At 240dp, the splash mark is two and a half times the 96dp intro mark.
     */
    val markSplash = 240.dp

    // ── Meters ──────────────────────────────────────────────────────────────
    val meterTrack = 12.dp
    /**
     * Compact meters use a 9dp track against the standard 12dp.
     */
    val meterTrackCompact = 9.dp

    /** Mode-edge stripe width. */
    val modeEdge = 5.dp

    /** Category tile. */
    val catTile = 58.dp
}
