package om.tikram.app.design

/**
 * Gradient rules.
 */
public object TikramGradientRules {
    /**
     * At 100% the accent is blended 42% toward #08131A, so the band darkens along 160deg.
     */
    public object Category {
        /** Trade-tinted bands/headers: accent → accent mixed 42% toward #08131A. */
        public const val rule: String = "linear-gradient(160deg, accent 0%, mix(accent, #08131A, 42%) 100%)"

        public const val use: String = "trade-tinted bands and job headers"
    }
}
