package om.tikram.app.design

// Version and date of the design tokens.
object TikramTokensInfo {
    /**
     * These are const values, so readers get them inlined at compile time.
     */
    const val VERSION = "2.0.0"
    const val DATE = "2026-09-25"
}
