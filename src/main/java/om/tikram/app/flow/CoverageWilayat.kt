package om.tikram.app.flow

import java.util.Locale
import om.tikram.app.feature.places.PlaceWilayatOption
import om.tikram.app.feature.places.placeGovernorateName

/**
 * The wilayat options of the coverage pages, as the place picker builds them: the chip code where
 * the wilayat has one, else its English name. No catalog gives no options.
 */
internal fun coverageWilayatOptions(catalog: OmanWilayatCatalog?): List<PlaceWilayatOption> =
    catalog?.features.orEmpty().map { wilayat ->
        val english = wilayat.nameEn.removePrefix("Wilayat ")
        val arabic = wilayat.nameAr.removePrefix("\u0648\u0644\u0627\u064a\u0629 ")
        PlaceWilayatOption(wilayat.existingChipCode ?: english, english, arabic, wilayat.governorateId)
    }

/**
 * The wilayat code a coverage zone id names: the part after the governorate, in words, as the
 * codes are written ("muscat.al_amerat" gives "Al Amerat"); a zone with no governorate part is
 * read whole.
 */
internal fun coverageWilayatOf(zone: String): String =
    zone.substringAfter('.').split('_').filter { it.isNotEmpty() }
        .joinToString(" ") { w -> w.lowercase().replaceFirstChar { it.titlecase(Locale.ROOT) } }

/**
 * The coverage zone id of a wilayat option, the other way round from [coverageWilayatOf]: its
 * governorate and English name in lower case, words joined by "_" ("muscat.al_amerat").
 */
internal fun coverageZoneOf(option: PlaceWilayatOption): String {
    fun id(name: String) = name.trim().lowercase(Locale.ROOT).split(' ').filter { it.isNotEmpty() }.joinToString("_")
    return id(placeGovernorateName(option.governorateId).english) + "." + id(option.nameEn.removePrefix("Wilayat "))
}
