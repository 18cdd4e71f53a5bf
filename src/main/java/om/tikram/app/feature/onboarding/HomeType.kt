package om.tikram.app.feature.onboarding

/** The home kinds, each with its domain [code] (`villa | apartment | farmhouse`). */
enum class HomeType(val code: String) {
    /**
     * The code strings, not the constant names, are the domain values.
     */
    Villa("villa"),
    Apartment("apartment"),
    Farmhouse("farmhouse"),
}
