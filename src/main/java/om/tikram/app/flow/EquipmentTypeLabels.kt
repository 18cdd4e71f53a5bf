/*
 * Picks the display label for an equipment type id, preferring a translation from the problem
 * taxonomy and otherwise the type's own string resource. The two alias maps pair some type ids
 * with a taxonomy item key and with the English label that item must still carry.
 * `equipmentTypeLabel` first needs a resource from `equipmentTypeLabelResource`, resolves it
 * through the caller's `fallbackLabel`, and then tries the taxonomy item. Every failed check along
 * the way returns that resolved resource string.
 */
package om.tikram.app.flow

import androidx.annotation.StringRes
import om.tikram.app.R
import om.tikram.app.feature.ask.ProblemTree

// Taxonomy item key each equipment type is aligned with.
val equipmentTypeTaxonomyItemAliases =
    mapOf(
        "alarm" to "security.alarm",
        "freezer" to "appliances.freezer",
        "generator" to "electrical.generator",
        "hob" to "appliances.hob",
        "hood" to "appliances.hood",
        "intercom" to "security.intercom",
        "microwave" to "appliances.microwave",
        "oven" to "appliances.oven",
        "pool-filter" to "pool.filter",
        "pool-pump" to "pool.pump",
        "washer" to "appliances.washer",
        "water-dispenser" to "appliances.dispenser",
        "window-ac" to "ac.window",
        "wiring-devices" to "electrical.socket",
    )

// English label the aligned taxonomy item must still carry for its translations to be used.
val equipmentTypeTaxonomyItemExpectedEnglish =
    mapOf(
        "alarm" to "Burglar alarm",
        "freezer" to "Freezer",
        "generator" to "Generator",
        "hob" to "Hob",
        "hood" to "Range hood",
        "intercom" to "Intercom or door phone",
        "microwave" to "Microwave",
        "oven" to "Oven",
        "pool-filter" to "Pool filter",
        "pool-pump" to "Pool pump",
        "washer" to "Washing machine",
        "water-dispenser" to "Water dispenser",
        "window-ac" to "Window AC",
        "wiring-devices" to "Sockets and switches",
    )

// String resource for an equipment type id, or null when the id has none.
@StringRes
fun equipmentTypeLabelResource(typeId: String): Int? =
    when (typeId) {
        "split-ac" -> R.string.eq_type_split_ac
        "wiring-devices" -> R.string.eq_type_wiring_devices
        "smart-lock" -> R.string.eq_type_smart_lock
        "pool-pump" -> R.string.eq_type_pool_pump
        "electrical-panel" -> R.string.eq_type_electrical_panel
        "water-heater-solar" -> R.string.eq_type_water_heater_solar
        "smart-switch" -> R.string.eq_type_smart_switch
        "ducted-ac" -> R.string.eq_type_ducted_ac
        "smart-hub" -> R.string.eq_type_smart_hub
        "ac-controller" -> R.string.eq_type_ac_controller
        "cooker" -> R.string.eq_type_cooker
        "dishwasher-built-in" -> R.string.eq_type_dishwasher_built_in
        "gate-motor" -> R.string.eq_type_gate_motor
        "water-dispenser" -> R.string.eq_type_water_dispenser
        "washer" -> R.string.eq_type_washer
        "garage-door" -> R.string.eq_type_garage_door
        "freezer" -> R.string.eq_type_freezer
        "window-ac" -> R.string.eq_type_window_ac
        "video-doorbell" -> R.string.eq_type_video_doorbell
        "microwave" -> R.string.eq_type_microwave
        "tv" -> R.string.eq_type_tv
        "hob" -> R.string.eq_type_hob
        "vrf" -> R.string.eq_type_vrf
        "cctv" -> R.string.eq_type_cctv
        "water-heater-electric" -> R.string.eq_type_water_heater_electric
        "hood" -> R.string.eq_type_hood
        "oven" -> R.string.eq_type_oven
        "package-ac" -> R.string.eq_type_package_ac
        "alarm" -> R.string.eq_type_alarm
        "dryer" -> R.string.eq_type_dryer
        "ceiling-fan" -> R.string.eq_type_ceiling_fan
        "generator" -> R.string.eq_type_generator
        "ro-filter" -> R.string.eq_type_ro_filter
        "cassette-ac" -> R.string.eq_type_cassette_ac
        "water-chiller" -> R.string.eq_type_water_chiller
        "intercom" -> R.string.eq_type_intercom
        "inverter-ups" -> R.string.eq_type_inverter_ups
        "pool-filter" -> R.string.eq_type_pool_filter
        "fridge-built-in" -> R.string.eq_type_fridge_built_in
        "lighting" -> R.string.eq_type_lighting
        "air-purifier" -> R.string.eq_type_air_purifier
        "pool-chlorinator" -> R.string.eq_type_pool_chlorinator
        "solar-pv" -> R.string.eq_type_solar_pv
        "dehumidifier" -> R.string.eq_type_dehumidifier
        "pool-heat-pump" -> R.string.eq_type_pool_heat_pump
        "dishwasher-freestanding" -> R.string.eq_type_dishwasher_freestanding
        "fridge-freestanding" -> R.string.eq_type_fridge_freestanding
        "water-cooler" -> R.string.eq_type_water_cooler
        "water-filter" -> R.string.eq_type_water_filter
        "water-pump" -> R.string.eq_type_water_pump
        "coffee-machine" -> R.string.eq_type_coffee_machine
        else -> null
    }

/**
 * Display label for [typeId] in [language], or null when the id has no
 * label resource. The label comes from the aligned taxonomy item when that
 * item still carries the expected English label and a non-blank label for
 * the language (fil is looked up under `tl`); otherwise [fallbackLabel]
 * resolves the type's own string resource.
 */
fun equipmentTypeLabel(
    tree: ProblemTree,
    language: String,
    typeId: String,
    fallbackLabel: (Int) -> String,
): String? {
    // An id with no string resource yields null even if it appears in the alias maps, so a new
    // type needs a case in the `when` above before it can get any label.
    val res = equipmentTypeLabelResource(typeId) ?: return null
    // The fallback is resolved before any lookup, so `fallbackLabel` runs once for every id that
    // has a resource, even when a taxonomy translation wins.
    val fallback = fallbackLabel(res)
    // Ids with a resource but no alias, such as "tv", always get the resource string.
    val key = equipmentTypeTaxonomyItemAliases[typeId] ?: return fallback
    // Only items directly under a category are searched, in category order, and the first key
    // match is used; categories themselves and deeper descendants are not checked.
    val item =
        tree.categories
            .asSequence()
            .flatMap { it.children.asSequence() }
            .firstOrNull { it.key == key }
            ?: return fallback
    // The English guard keeps translations tied to the meaning they were checked against: if the
    // "hood" item no longer reads "Range hood", or has no "en" label at all, the resource string
    // is used.
    if (item.labels["en"] != equipmentTypeTaxonomyItemExpectedEnglish[typeId]) return fallback
    // Filipino is stored under `tl` in the taxonomy labels; every other language code is looked up
    // as given.
    val locale = if (language == "fil") "tl" else language
    // A missing or blank translation also falls back: with labels {"en": "Microwave", "tl": " "}
    // and language "fil", the key becomes "tl", the blank value is dropped, and the resource label
    // is returned.
    return item.labels[locale]?.takeIf { it.isNotBlank() } ?: fallback
}
