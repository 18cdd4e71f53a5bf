package om.tikram.app.feature.home

import androidx.compose.ui.graphics.ImageBitmap
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.Job
import om.tikram.app.feature.places.MapPin

/** Member statuses that keep a member out of the home view. */
private val HIDDEN_MEMBER = setOf("removed", "expired")

/** سطر العنوان من شرائح الموقع (المنطقة · الولاية · المعلم)، null إن خلت. */
fun homeAddressLine(home: Home): String? =
    homeAddressLine(home.area, home.wilayat, home.landmark)

/**
 * Each blank/null part is skipped and the rest joined by ·; null when
 * nothing is left.
 */
fun homeAddressLine(area: String?, wilayat: String?, landmark: String?): String? =
    listOfNotNull(area.blank(), wilayat.blank(), landmark.blank())
        .joinToString(" · ")
        .takeIf { it.isNotBlank() }

/** Maps the household's homes to places; a home without a label takes the household name. */
fun placesOf(household: Household?): List<HomePlace> {
    val homes = household?.homes.orEmpty()
    // A blank household name becomes null, so a home without a label then has a null name.
    val householdName = household?.name.blank()
    return homes.map {
        // Read once into locals so the null check and the MapPin use the same values; a pin is
        // built only when both are present.
        val lat = it.lat
        val lng = it.lng
        HomePlace(
            it.id,
            it.label.blank() ?: householdName,
            homeAddressLine(it),
            it.pinSet,
            if (lat != null && lng != null) MapPin(lat, lng, it.pinAccuracyM) else null,
            it.area,
            it.wilayat,
            it.landmark,
        )
    }
}

/**
 * Map household members to home-screen people.
 *
 * Members with a hidden status or without a name are dropped. The id falls
 * back to the userId and then to the name; the role defaults to "member".
 */
fun peopleOf(members: List<HouseholdMember>): List<HomePerson> =
    members.mapNotNull { member ->
        val status = member.status.blank()?.lowercase()
        // Status is trimmed and lowercased first, so " Removed " is hidden as well.
        if (status != null && status in HIDDEN_MEMBER) return@mapNotNull null
        val name = member.name.blank() ?: return@mapNotNull null
        // Two members lacking both ids but sharing a name end up with the same id.
        val id = member.id.blank() ?: member.userId.blank() ?: name
        HomePerson(
            id = id,
            name = name,
            role = member.role.blank()?.lowercase() ?: "member",
            relation = member.relationLabel.blank(),
            userId = member.userId.blank(),
        )
    }

/**
 * A row can show the signed-in user's avatar only when its userId is the
 * authenticated userId; every other row falls back to its own initials.
 */
fun isSignedInHomePerson(
    memberUserId: String?,
    authenticatedUserId: String?,
): Boolean =
    !memberUserId.isNullOrBlank() &&
        !authenticatedUserId.isNullOrBlank() &&
        memberUserId == authenticatedUserId

/**
 * Any other row gets null, so it falls back to its initials.
 */
fun photoForHomePerson(
    photo: ImageBitmap?,
    memberUserId: String?,
    authenticatedUserId: String?,
): ImageBitmap? = photo
    ?.takeIf { isSignedInHomePerson(memberUserId, authenticatedUserId) }

/**
 * Jobs deduplicated by id. With no home ids every job stays; otherwise jobs
 * tied to a home outside [homeIds] are dropped, while jobs without a home stay.
 */
fun requestsOfHome(
    jobs: List<Job>,
    homeIds: Set<String>,
): List<Job> {
    // Keeps the first job for each id; deduplication runs before the home filter.
    val open = jobs.distinctBy { it.id }
    if (homeIds.isEmpty()) return open
    return open.filter {
        // Trimmed before the lookup, so " h1 " matches "h1"; a blank homeId counts as no home.
        val h = it.homeId.blank()
        h == null || h in homeIds
    }
}

/** Trimmed value, or null when it is null or blank. */
private fun String?.blank(): String? =
    this?.trim()?.takeIf { it.isNotBlank() }
