package om.tikram.app.flow

import om.tikram.app.R
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.JobSpec

// Where a job happens: the customer's saved rooms plus the standard places of a home.

val indoorPlaces = listOf(
    StandardPlace("kitchen", "kitchen", R.string.fr_room_kitchen, outdoor = false),
    StandardPlace("living", "living", R.string.fr_room_living, outdoor = false),
    StandardPlace("majlis", "majlis", R.string.fr_room_majlis, outdoor = false),
    StandardPlace("master_bedroom", "master_bedroom", R.string.fr_room_master, outdoor = false),
    StandardPlace("guest_room", "guest_room", R.string.fr_room_guest, outdoor = false),
    StandardPlace("kids_room", "kids_room", R.string.fr_room_kids, outdoor = false),
    StandardPlace("bathroom", "bathroom", R.string.fl_place_bathroom, outdoor = false),
    StandardPlace("hallway", "other", R.string.fl_place_hallway, outdoor = false),
    StandardPlace("maid_room", "maid_room", R.string.fr_room_maid, outdoor = false),
    StandardPlace("laundry", "laundry", R.string.fl_place_laundry, outdoor = false),
)

val outdoorPlaces = listOf(
    StandardPlace("pool_area", "pool_area", R.string.fl_place_pool_area, outdoor = true),
    StandardPlace("garden", "garden", R.string.fl_place_garden, outdoor = true),
    StandardPlace("roof", "roof", R.string.fl_place_roof, outdoor = true),
    StandardPlace("yard", "other", R.string.fl_place_yard, outdoor = true),
    StandardPlace("driveway", "other", R.string.fl_place_driveway, outdoor = true),
    StandardPlace("boundary_wall", "other", R.string.fl_place_boundary_wall, outdoor = true),
    StandardPlace("outside_house", "other", R.string.fl_place_outside_house, outdoor = true),
)

val standardPlaces = indoorPlaces + outdoorPlaces

/** Room kinds that describe an outdoor place. */
private val outdoorKinds = setOf("pool_area", "garden", "roof", "outside_majlis")

/** Whether a job category is worked on indoors, outdoors, or either. */
fun locationScope(category: String?): LocationScope = when (locationCategory(category)) {
    "pool", "garden", "cctv", "outside", "security" -> LocationScope.Outdoor
    "ac", "hvac", "electrical", "elec",
    "plumbing", "plumb", "carpentry", "wood",
    "water_leak", "appliances", "appl" -> LocationScope.Indoor
    else -> LocationScope.Mixed
}

/**
 * " Pool.Cleaning" gives "pool"; a null or blank code gives null.
 */
fun locationCategory(code: String?): String? =
    code?.trim()?.substringBefore('.')?.lowercase()?.takeIf(String::isNotBlank)

/**
 * The location scope of a problem id, looked up on the id itself and then on
 * each of its parent ids.
 */
fun problemLocationScope(problemId: String?): LocationScope? {
    // "services/ac.split.noise" becomes "ac.split.noise", then "ac.split", then "ac".
    var path = problemId?.trim()?.substringAfterLast('/')?.lowercase()?.takeIf(String::isNotBlank)
        ?: return null
    while (true) {
        // A missing entry or any other value moves on to the parent id.
        when (problemJobLocations[path]) {
            "indoor" -> return LocationScope.Indoor
            "outdoor" -> return LocationScope.Outdoor
            "both" -> return LocationScope.Mixed
        }
        if (!path.contains('.')) return null
        path = path.substringBeforeLast('.')
    }
}

/**
 * The best location scope the submitted job gives us: the customer's location
 * answer first, then the exact problem, then its categories.
 */
fun jobLocationScope(spec: JobSpec?, category: String?): LocationScope {
    val slots = spec?.slots.orEmpty()
    // The customer's answer overrides the problem path; any other answer falls through.
    when (slots["problem.location"]?.text?.trim()?.lowercase()) {
        "inside" -> return LocationScope.Indoor
        "outside", "garden", "pool", "roof" -> return LocationScope.Outdoor
    }
    problemLocationScope(slots["problem.path"]?.text)?.let { return it }
    // Mixed categories are skipped so a later, narrower candidate can decide; a path segment like
    // "pool.filter" reads as "pool".
    return jobCategories(spec, category).firstNotNullOfOrNull { locationScope(it).takeUnless { scope -> scope == LocationScope.Mixed } }
        ?: LocationScope.Mixed
}

/** The typical rooms for a job's problem. */
fun jobTypicalRooms(spec: JobSpec?): List<String> =
    typicalRoomsOf(spec?.slots?.get("problem.path")?.text)

/** The typical rooms for a problem id, looked up on the id and then on each parent id. */
fun typicalRoomsOf(problemId: String?, table: Map<String, List<String>> = problemTypicalRooms): List<String> {
    var path = problemId?.trim()?.substringAfterLast('/')?.lowercase()
        ?.takeIf(String::isNotBlank) ?: return emptyList()
    while (true) {
        // An empty list in the table is still returned and ends the walk.
        table[path]?.let { return it }
        if (!path.contains('.')) return emptyList()
        path = path.substringBeforeLast('.')
    }
}

/** The default location key of the first job category that has one. */
fun jobLocationStart(spec: JobSpec?, category: String?): String? =
    jobCategories(spec, category).firstNotNullOfOrNull(::defaultLocationKey)

/**
 * The job's category candidates: the last segment of the problem path, the
 * category and trade slots, then the given category.
 */
private fun jobCategories(spec: JobSpec?, category: String?): List<String?> {
    val slots = spec?.slots.orEmpty()
    return listOf(
        slots["problem.path"]?.text?.substringAfterLast('/'),
        slots["problem.category"]?.text,
        slots["problem.trade"]?.text,
        category,
    )
}

/**
 * Only pool and garden have a default place.
 */
fun defaultLocationKey(category: String?): String? = when (locationCategory(category)) {
    "pool" -> "pool_area"
    "garden" -> "garden"
    else -> null
}

// How a saved room answers to a standard place: by kind, or for the generic
// `other` kind by one of the place's own names (hallway and yard are both `other`).
private fun labelsOf(knownLabels: (StandardPlace) -> Set<String>, place: StandardPlace) =
    knownLabels(place).map { it.trim().lowercase() }

/**
 * standardPlaces order decides which place wins when several could match.
 */
private fun placeOf(knownLabels: (StandardPlace) -> Set<String>, room: HomeRoom): StandardPlace? =
    standardPlaces.firstOrNull { place ->
        room.kind == place.kind &&
            (place.kind != "other" || labelsOf(knownLabels, place).contains(room.label?.trim()?.lowercase()))
    }

/**
 * "outside_majlis" has no standard place, so it is outdoor only through outdoorKinds; a kind with
 * no matching place that is not in outdoorKinds counts as indoor.
 */
private fun isOutdoor(knownLabels: (StandardPlace) -> Set<String>, room: HomeRoom): Boolean =
    room.kind in outdoorKinds || placeOf(knownLabels, room)?.outdoor == true

private fun fits(scope: LocationScope, outdoor: Boolean): Boolean = when (scope) {
    LocationScope.Indoor -> !outdoor
    LocationScope.Outdoor -> outdoor
    LocationScope.Mixed -> true
}

/** The location choices for a job category, with the category's default place first. */
fun jobLocationChoices(
    category: String?,
    rooms: List<HomeRoom>,
    notSure: String,
    placeLabel: (StandardPlace) -> String,
    roomLabel: (HomeRoom) -> String,
    knownLabels: (StandardPlace) -> Set<String> = { setOf(placeLabel(it)) },
): List<JobLocationChoice> =
    jobLocationChoices(locationScope(category), defaultLocationKey(category), rooms, notSure, placeLabel, roomLabel, knownLabels)

/**
 * The location choices within a scope: the fitting saved rooms (indoor first),
 * then the standard places no saved room stands for (typical ones first), with
 * the [start] key moved to the front and "not sure" last.
 */
fun jobLocationChoices(
    scope: LocationScope,
    start: String?,
    rooms: List<HomeRoom>,
    notSure: String,
    placeLabel: (StandardPlace) -> String,
    roomLabel: (HomeRoom) -> String,
    knownLabels: (StandardPlace) -> Set<String> = { setOf(placeLabel(it)) },
    typical: List<String> = emptyList(),
): List<JobLocationChoice> {
    // A standard place is claimed by the first saved room that stands for it;
    // further rooms of the same place keep their own room key.
    val claimed = HashSet<String>()
    val homeRooms = rooms
        .filter { fits(scope, isOutdoor(knownLabels, it)) }
        .sortedBy { isOutdoor(knownLabels, it) }
        .map { room ->
            val key = placeOf(knownLabels, room)?.takeIf { claimed.add(it.key) }?.key ?: "room:${room.id}"
            JobLocationChoice(key, roomLabel(room), room.id)
        }
    val missingPlaces = standardPlaces.filter { fits(scope, it.outdoor) && !claimed.contains(it.key) }
    // Typical keys that are not missing places are dropped, and repeats are taken once.
    val typicalPlaces = typical.distinct().mapNotNull { key -> missingPlaces.firstOrNull { it.key == key } }
    // Subtracting a set keeps the standard order for the places that are not typical.
    val missing = (typicalPlaces + (missingPlaces - typicalPlaces.toSet()))
        .map { JobLocationChoice(it.key, placeLabel(it), null, it) }
    val ordered = homeRooms + missing
    // When no choice has the start key, including a null start, the order is unchanged.
    return ordered.filter { it.key == start } + ordered.filter { it.key != start } +
        JobLocationChoice("not_sure", notSure, null)
}

/** The key of the saved-room choice for the selected room. */
fun savedJobLocationKey(choices: List<JobLocationChoice>, selectedRoomId: String?): String? =
    choices.firstOrNull { it.create == null && it.roomId == selectedRoomId }?.key

/**
 * What the customer wrote themselves: the description and the slots they
 * filled in, without the problem slots the app fills in or equipment slots.
 */
fun customerPlaceWords(spec: JobSpec): List<String> {
    // The description is kept whatever its source; app-filled problem slots are dropped even when
    // marked as from the customer.
    return spec.slots
        .filterKeys { it !in notSaidSlots && !it.startsWith("equipment.") }
        .filter { (key, slot) ->
            key == "problem.description" || slot.source?.startsWith("customer") == true
        }
        .mapNotNull { (_, slot) -> slot.text?.takeIf { it.isNotBlank() } }
}

// Words a customer may use for each standard place, in English and Arabic,
// and the place keys they point at.
private val placeWords: List<Pair<List<String>, List<String>>> = listOf(
    listOf("master bedroom", "main bedroom", "غرفة النوم الرئيسية", "الغرفة الرئيسية") to listOf("master_bedroom"),
    listOf("guest room", "guest bedroom", "غرفة الضيوف") to listOf("guest_room"),
    listOf("kids room", "kids' room", "kid's room", "children's room", "childrens room",
        "غرفة الأطفال", "غرفة الاطفال", "غرفة العيال") to listOf("kids_room"),
    listOf("maid's room", "maids room", "maid room", "غرفة الخادمة", "غرفة الشغالة") to listOf("maid_room"),
    listOf("bedroom", "bed room", "غرفة النوم", "غرفة نوم") to listOf("master_bedroom", "guest_room", "kids_room"),
    listOf("kitchen", "مطبخ") to listOf("kitchen"),
    listOf("bathroom", "washroom", "toilet", "restroom", "حمام", "حمّام", "دورة المياه", "دورة مياه") to listOf("bathroom"),
    listOf("living room", "lounge", "sitting room", "صالة", "صاله") to listOf("living"),
    listOf("majlis", "مجلس") to listOf("majlis"),
    listOf("hallway", "corridor", "ممر") to listOf("hallway"),
    listOf("laundry room", "laundry", "utility room", "غرفة الغسيل") to listOf("laundry"),
    listOf("pool", "مسبح", "حوض السباحة") to listOf("pool_area"),
    listOf("garden", "حديقة", "حديقه") to listOf("garden"),
    listOf("roof", "rooftop", "سطح") to listOf("roof"),
    listOf("yard", "courtyard", "حوش") to listOf("yard"),
    listOf("driveway", "car porch", "مدخل السيارات") to listOf("driveway"),
    listOf("boundary wall", "compound wall", "سور") to listOf("boundary_wall"),
)

// Slots filled in by the app rather than said by the customer.
private val notSaidSlots = setOf(
    "problem.path", "problem.category", "problem.trade",
    "problem.route", "problem.summary",
)

/**
 * The location option the customer's own words name unambiguously, or null
 * when none or more than one is named.
 */
fun knownJobLocationKey(
    said: List<String>,
    choices: List<JobLocationChoice>,
    rooms: List<HomeRoom>,
): String? {
    // Entries are joined by a newline, not a space, so a phrase cannot run across two entries:
    // "master" ending one and "bedroom" starting the next never read as "master bedroom".
    var text = said.joinToString("\n").lowercase()
    if (text.isBlank()) return null
    val named = mutableSetOf<String>()
    val roomById = rooms.associateBy { it.id }
    choices.forEach { choice ->
        val label = choice.roomId?.let { roomById[it]?.label?.trim() } ?: return@forEach
        // Labels under three characters are skipped, so such a label never names a room.
        if (label.length < 3) return@forEach
        if (placePhrase(label).containsMatchIn(text)) named.add(choice.key)
    }
    // Order matters: the specific bedroom phrases come before the generic "bedroom", so their
    // words are already cut from the text when "bedroom" is tried.
    for ((options, words) in placeWords) {
        val phrases = options.map(::placePhrase).filter { it.containsMatchIn(text) }
        if (phrases.isEmpty()) continue
        // Matched phrases are cut from the text, so "master bedroom" is not also read as "bedroom".
        for (phrase in phrases) text = phrase.replace(text, " ")
        // Saved rooms win over standard places. With only a saved master bedroom, "bedroom" names
        // master_bedroom; with no saved bedroom and all three standard ones offered, it is
        // ambiguous.
        val saved = choices.filter { it.roomId != null }.map { it.key }.toSet()
        val candidates = words.filter(saved::contains).ifEmpty { words.filter(choices.map { it.key }.toSet()::contains) }
        // A generic word such as "bedroom" that fits several choices is ambiguous.
        if (candidates.size > 1) return null
        candidates.singleOrNull()?.let(named::add)
    }
    // A set, so naming the kitchen twice still counts once; naming kitchen and garden gives null.
    return named.singleOrNull()
}

// Phrases match only as whole words. Arabic ones may carry a one-letter
// prefix and the article; English ones may take a plural ending.
private fun placePhrase(phrase: String): Regex {
    // Regex.escape quotes the phrase, so characters such as the apostrophe in "kids' room" are
    // taken literally.
    val words = Regex.escape(phrase.trim().lowercase())
    if (phrase.any { it.code > 127 }) {
        return Regex("""(?<!\p{L})(?:[وفبلك]?(?:ال)?)$words(?!\p{L})""")
    }
    // Letters and digits on either side block a match, so "pool" does not match "spool"; "es" or
    // "s" may follow, so "bedrooms" matches "bedroom".
    return Regex("""(?<![\p{L}\p{N}])$words(?:e?s)?(?![\p{L}\p{N}])""")
}
