/*
 * Turns a problem key into a drawn glyph. Only the segment after the last '/' is used as the id,
 * and four sources are tried in order: a legacy glyph, a dedicated glyph, a glyph built from an
 * assignment spec, then the merged item table. If none matches, ProblemGlyphs.i_service is
 * returned. A composed glyph puts a badge and an optional sigil over a base item glyph and sets a
 * tone, while hasOwnGlyph only checks the same sources for a match.
 */
package om.tikram.app.feature.ask

object ProblemGlyphsV2 {
    /**
     * Map plus lets the right-hand map win on duplicate keys, so an id in GlyphsItems3 beats the
     * same id in GlyphsItems2 or GlyphsItems1.
     */
    private val items: Map<String, ProblemGlyph> = GlyphsItems1.map + GlyphsItems2.map + GlyphsItems3.map

    /**
     * Returns true for an id in GlyphsAssign even when its base item is missing, although glyph
     * then gives i_service.
     */
    fun hasOwnGlyph(key: String): Boolean {
        // For example "x/ac.unit.noisy" gives "ac.unit.noisy", and a key with no '/' is used
        // whole.
        val id = key.substringAfterLast('/')
        return legacy(id) != null || id in GlyphsDedicated.map || id in GlyphsAssign.map || id in items
    }

    fun glyph(key: String): ProblemGlyph {
        val id = key.substringAfterLast('/')
        // The first source that matches wins, so an id found in several sources never reaches the
        // later ones. Legacy glyphs get their tone from legacyTone, and dedicated ones get it from
        // glyphToneForProblem with the badge name "bug".
        return legacy(id)?.copy(symptomTone = legacyTone(id))
            ?: GlyphsDedicated.map[id]?.copy(symptomTone = glyphToneForProblem(id, "bug"))
            ?: GlyphsAssign.map[id]?.let { spec ->
                // Ids with two or more dots borrow the glyph of their parent item.
                val item = items[if (id.count { it == '.' } >= 2) id.substringBeforeLast('.') else id] ?: return@let ProblemGlyphs.i_service
                // This is reached only when the base item exists. A missing base returns i_service
                // out of the let, which is non-null, so the later items[id] lookup is skipped for
                // assigned ids.
                compose(id, item, spec)
            }
            ?: items[id]
            ?: ProblemGlyphs.i_service
    }

    private fun compose(id: String, item: ProblemGlyph, spec: GlyphSpec): ProblemGlyph {
        // getValue throws NoSuchElementException if the spec names a badge that GlyphsBadges.map
        // lacks.
        val badge = GlyphsBadges.map.getValue(spec.badge)
        // This may be null, and listOfNotNull then leaves sigilStrokes empty.
        val sigil = GlyphSigils.of(spec.sigil)
        // The copy keeps the item's strokes and fills but drops its knockouts, swaps in the badge
        // parts and marks the symptom as dominant.
        return item.copy(
            knockouts = emptyList(),
            badgeStrokes = badge.strokes,
            badgeFills = badge.fills,
            dominantSymptom = true,
            symptomTone = glyphToneForProblem(id, spec.badge),
            sigilStrokes = listOfNotNull(sigil),
        )
    }

    /**
     * It is called only for ids that legacy matched, and any id not listed here falls to Neutral.
     */
    private fun legacyTone(id: String): GlyphTone = when (id) {
        "ac.ventilation.exhaust-fan" -> GlyphTone.Sound
        "ac.unit.bad-smell" -> GlyphTone.Neutral
        "ac.unit.leaking-water" -> GlyphTone.Water
        "ac.unit.noisy" -> GlyphTone.Sound
        "ac.unit.error-code",
        "ac.unit.service",
        "ac.unit.install-move",
        "pest.service.preventive" -> GlyphTone.Action
        "ac.unit.ice", "ac.unit.not-cooling" -> GlyphTone.Cool
        "electrical.power.flickering", "electrical.socket.add", "electrical.light.install", "electrical.fan.ceiling", "electrical.socket.damaged" -> GlyphTone.Change
        "electrical.power.burning-smell", "electrical.board.hot-buzzing" -> GlyphTone.Heat
        "electrical.power.tripping",
        "electrical.light.not-working",
        "electrical.socket.not-working",
        "electrical.board.breaker-wont-reset",
        "electrical.power.no-power-room",
        "electrical.power.no-power-house",
        "ac.unit.not-turning-on" -> GlyphTone.Power
        "pest.insects.mosquitoes-flies",
        "pest.insects.cockroaches",
        "pest.insects.ants",
        "pest.insects.bees-wasps",
        "pest.insects.bed-bugs",
        "pest.insects.termites",
        "pest.animals.rodents",
        "pest.animals.snakes-scorpions",
        "pest.animals.birds" -> GlyphTone.Pest
        else -> GlyphTone.Neutral
    }

    /**
     * Ids must match exactly as full dotted names, and null sends glyph on to the dedicated,
     * assigned and item sources.
     */
    private fun legacy(id: String): ProblemGlyph? = when (id) {
        "ac.unit.not-cooling" -> ProblemGlyphs.i_nocool
        "ac.unit.ice" -> ProblemGlyphs.i_ice
        "ac.unit.leaking-water" -> ProblemGlyphs.i_drip
        "ac.unit.noisy" -> ProblemGlyphs.i_noise
        "ac.unit.bad-smell" -> ProblemGlyphs.i_smell
        "ac.unit.not-turning-on" -> ProblemGlyphs.i_power
        "ac.unit.error-code" -> ProblemGlyphs.i_remote
        "ac.unit.service" -> ProblemGlyphs.i_service
        "ac.unit.install-move" -> ProblemGlyphs.i_install
        "electrical.power.no-power-room" -> ProblemGlyphs.i_room
        "electrical.power.no-power-house" -> ProblemGlyphs.i_house
        "electrical.power.tripping" -> ProblemGlyphs.i_trip
        "electrical.power.burning-smell" -> ProblemGlyphs.i_burn
        "electrical.power.flickering" -> ProblemGlyphs.i_flicker
        "electrical.socket.not-working" -> ProblemGlyphs.i_socket
        "electrical.socket.damaged" -> ProblemGlyphs.i_crack
        "electrical.socket.add" -> ProblemGlyphs.i_addsocket
        "electrical.light.not-working" -> ProblemGlyphs.i_light
        "electrical.light.install" -> ProblemGlyphs.i_chand
        "electrical.fan.ceiling" -> ProblemGlyphs.i_cfan
        "ac.ventilation.exhaust-fan" -> ProblemGlyphs.i_fan
        "electrical.board.breaker-wont-reset" -> ProblemGlyphs.i_reset
        "electrical.board.hot-buzzing" -> ProblemGlyphs.i_board
        "pest.insects.cockroaches" -> ProblemGlyphs.i_roach
        "pest.insects.ants" -> ProblemGlyphs.i_ant
        "pest.insects.mosquitoes-flies" -> ProblemGlyphs.i_mosq
        "pest.insects.bees-wasps" -> ProblemGlyphs.i_wasp
        "pest.insects.bed-bugs" -> ProblemGlyphs.i_bedbug
        "pest.insects.termites" -> ProblemGlyphs.i_termite
        "pest.animals.rodents" -> ProblemGlyphs.i_rat
        "pest.animals.snakes-scorpions" -> ProblemGlyphs.i_scorp
        "pest.animals.birds" -> ProblemGlyphs.i_bird
        "pest.service.preventive" -> ProblemGlyphs.i_shield
        else -> null
    }
}
