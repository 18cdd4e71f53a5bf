/*
 * Accepts an equipment catalog only if its raw bytes hash to a fixed SHA-256 value, then decodes
 * them as strict UTF-8 and parses the JSON. The parser demands an exact top-level key set and
 * matching source fields, builds each type's brand list, and then reads item and leaf mappings
 * that may only name types already read. A failed check throws instead of returning a partial
 * catalog: require raises IllegalArgumentException, and org.json accessors throw on missing or
 * mistyped fields.
 */
package om.tikram.app.flow

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

object EquipmentCatalogLoader {
    const val ASSET_NAME = "equipment_brands.json"
    const val PINNED_SHA256 = "49f271a5afa960ce14f79124fe7030f428beefaaef4177dffffaafa0dba3620c"
    const val PINNED_SOURCE = "example-owner/equipment-manuals"
    const val PINNED_SOURCE_COMMIT = "c37c75023b220479131ec834a7eed6098dfde0b6"
    /**
     * Type IDs are 1 to 40 characters: a lowercase letter or digit, then up to 39 of those or
     * hyphens; matches requires the whole ID to fit.
     */
    private val typeIdPattern = Regex("[a-z0-9][a-z0-9-]{0,39}")
    /**
     * Node IDs also allow dots and run up to 80 characters.
     */
    private val catalogNodeIdPattern = Regex("[a-z0-9][a-z0-9.-]{0,79}")

    fun loadPinned(bytes: ByteArray): PinnedEquipmentCatalog {
        // Only the exact approved catalog bytes are accepted.
        require(sha256(bytes) == PINNED_SHA256) { "Equipment catalog bytes do not match the approved pin" }
        // REPORT makes malformed or unmappable bytes throw a CharacterCodingException rather than
        // being silently replaced.
        val json = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        return fromCanonicalJson(json)
    }

    internal fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Masking with 0xff maps the signed byte to 0..255, so byte -1 prints as "ff"; the result
        // is 64 lowercase hex characters, which PINNED_SHA256 must match exactly.
        return digest.joinToString("") { value -> "%02x".format(value.toInt() and 0xff) }
    }

    internal fun fromCanonicalJson(json: String): PinnedEquipmentCatalog {
        val root = JSONObject(json)
        // Comparing key sets rejects both missing and extra top-level keys before any field is
        // read.
        requireExactKeys(root, setOf("source", "source_commit", "types", "items", "leaves"), "catalog")
        require(root.getString("source") == PINNED_SOURCE) { "Unexpected equipment catalog source" }
        require(root.getString("source_commit") == PINNED_SOURCE_COMMIT) {
            "Unexpected equipment catalog source commit"
        }

        val typesJson = root.getJSONObject("types")
        // The insertion-ordered map keeps the JSON key order, and this same map becomes typesById.
        val types = linkedMapOf<String, EquipmentResearchType>()
        val typeIds = typesJson.keys()
        while (typeIds.hasNext()) {
            val id = typeIds.next()
            require(id.matches(typeIdPattern)) { "Invalid equipment type ID" }
            val brandsJson = typesJson.getJSONArray(id)
            val seenBrandNames = mutableSetOf<String>()
            val brands = List(brandsJson.length()) { index ->
                val brandJson = brandsJson.getJSONObject(index)
                requireExactKeys(brandJson, setOf("name", "sold_in_oman"), "brand")
                val name = brandJson.getString("name")
                // A blank name or one like " x" fails here; names are compared exactly, so case
                // variants count as distinct.
                require(name.isNotBlank() && name == name.trim()) {
                    "Equipment brand names must be nonblank and trimmed"
                }
                // add returns false for a repeat; the set is per type, so one brand may appear
                // under several types.
                require(seenBrandNames.add(name)) { "Duplicate equipment brand name for type $id" }
                val soldInOman = brandJson.getString("sold_in_oman")
                val evidence = when (soldInOman) {
                    "both" -> EquipmentBrandEvidence.BOTH
                    "past" -> EquipmentBrandEvidence.PAST
                    "current" -> EquipmentBrandEvidence.CURRENT
                    else -> throw IllegalArgumentException("Unknown equipment brand evidence status")
                }
                EquipmentBrandChoice(name, evidence)
            }
            // put returns the previous value, so a non-null result means the ID was already
            // stored.
            require(types.put(id, EquipmentResearchType(id, brands)) == null) {
                "Duplicate equipment type ID"
            }
        }
        require(types.isNotEmpty()) { "Equipment catalog has no types" }

        // Types must be read first because every mapping is checked against the known type map.
        val itemTypeIds = readTypeMappings(root.getJSONObject("items"), "equipment item", types)
        require(itemTypeIds.isNotEmpty()) { "Equipment catalog has no item mappings" }

        // Unlike items, a leaf may map to an empty list, which projection treats as an explicit
        // no-route entry.
        val leafTypeIds = readTypeMappings(
            root.getJSONObject("leaves"),
            "equipment leaf",
            types,
            allowEmptyTypeList = true
        )

        return PinnedEquipmentCatalog(
            source = PINNED_SOURCE,
            sourceCommit = PINNED_SOURCE_COMMIT,
            typeIdsByItemId = itemTypeIds,
            typeIdsByLeafId = leafTypeIds,
            typesById = types
        )
    }

    private fun readTypeMappings(
        json: JSONObject,
        description: String,
        knownTypes: Map<String, EquipmentResearchType>,
        allowEmptyTypeList: Boolean = false
    ): Map<String, List<String>> {
        val mappings = linkedMapOf<String, List<String>>()
        val ids = json.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            require(id.matches(catalogNodeIdPattern)) { "Invalid $description ID" }
            // toStringList rejects non-string entries, so a number in the array fails instead of
            // being coerced.
            val typeIds = json.getJSONArray(id).toStringList("$description mapping")
            require(allowEmptyTypeList || typeIds.isNotEmpty()) { "$description mappings cannot be empty" }
            // distinct drops repeats, so ["a","a"] gives 1 against 2 and fails.
            require(typeIds.distinct().size == typeIds.size) {
                "Duplicate equipment type in $description mapping"
            }
            require(typeIds.all(knownTypes::containsKey)) {
                "$description mapping references an unknown type"
            }
            require(mappings.put(id, typeIds) == null) { "Duplicate $description ID" }
        }
        return mappings
    }

    private fun requireExactKeys(json: JSONObject, expected: Set<String>, description: String) {
        val actual = buildSet {
            val keys = json.keys()
            while (keys.hasNext()) add(keys.next())
        }
        require(actual == expected) { "Unexpected $description structure" }
    }

    private fun JSONArray.toStringList(description: String): List<String> = buildList {
        for (index in 0 until length()) {
            // get returns the raw element, so a JSON null or nested value is not a String and
            // fails the check.
            val value = get(index)
            require(value is String) { "$description must contain strings only" }
            add(value)
        }
    }
}
