package om.tikram.app.feature.places

/** Open at the saved pin, else a recent fix, else the country. Exactly one applies, so exactly one zoom does too. */
enum class MapStart { Saved, Phone, Muscat }
