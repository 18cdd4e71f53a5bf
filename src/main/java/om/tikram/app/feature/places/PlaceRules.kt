/*
 * Small rules for choosing a job place, public area text, role-based visibility and pin validity.
 */
package om.tikram.app.feature.places

import java.util.Locale
import kotlin.math.abs
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.JobPin
import om.tikram.app.data.model.RoundPlace

fun showJobPlaceSheet(choosePlace: Boolean, placeChosen: Boolean, recorderRunning: Boolean): Boolean =
    choosePlace && !placeChosen && !recorderRunning

/**
 * A saved choice builds a RoundPlace from its home id, and a one-off choice passes only its pin
 * coordinates.
 */
fun roundPlace(choice: JobPlaceChoice?): RoundPlace? = when (choice) { is JobPlaceChoice.Saved -> RoundPlace(choice.homeId); is JobPlaceChoice.Once -> RoundPlace(pin = JobPin(choice.pin.lat, choice.pin.lng)); null -> null }

/**
 * A blank area falls back to the wilayat; if both are blank, the result is null.
 */
fun publicArea(area: String?, wilayat: String?): String? = area?.trim()?.takeIf(String::isNotEmpty) ?: wilayat?.trim()?.takeIf(String::isNotEmpty)

/**
 * Case and spaces are ignored, so " Owner " counts, while a null role hides the exact place.
 */
fun exactPlaceVisible(role: String?): Boolean = role?.trim()?.lowercase(Locale.ROOT).let { it == "owner" || it == "member" }

fun preferredHome(homes: List<Home>): Home? = homes.firstOrNull(Home::isDefault) ?: homes.firstOrNull()

fun savedIdsAfterOnce(savedIds: List<String>, once: OncePin): List<String> { check(abs(once.lat) <= Double.MAX_VALUE && abs(once.lng) <= Double.MAX_VALUE); return savedIds.toList() }
fun onceAfterClose(pin: OncePin): ClosedOnce = ClosedOnce(pin.area, null, null)
/**
 * Both coordinates absent is valid; one without the other, or out of range such as lat 91, is not.
 */
fun validPin(lat: Double?, lng: Double?): Boolean = (lat == null && lng == null) || (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0)
