package om.tikram.app.feature.ask

import om.tikram.app.design.AppLanguage
import org.json.JSONArray
import org.json.JSONObject

/**
 * The problem tree: the categories plus every problem under them, walked into
 * one flat key index.
 */
class ProblemTree(val categories: List<ProblemNode>) {

    /** node key -> the node anywhere under it, for lookup and labels. */
    private val byKey: Map<String, ProblemNode>

    /** node key -> parent key (null for a top category), to reach a category. */
    private val parentOf: Map<String, String?>

    init {
        val index = HashMap<String, ProblemNode>()
        val parents = HashMap<String, String?>()
        categories.forEach { walk(index, parents, it, parent = null) }
        byKey = index
        parentOf = parents
    }

    private fun walk(
        index: HashMap<String, ProblemNode>,
        parents: HashMap<String, String?>,
        node: ProblemNode,
        parent: String?,
    ) {
        // Keys must be unique across the whole tree, not just among siblings. A repeat throws
        // IllegalArgumentException, which also keeps the parent chains free of loops.
        require(index.put(node.key, node) == null) { "duplicate problem key ${node.key}" }
        parents[node.key] = parent
        node.children.forEach { walk(index, parents, it, parent = node.key) }
    }

    /**
     * When several categories share a tile, the first in list order wins.
     */
    fun categoryForTile(tile: String): ProblemNode? = categories.firstOrNull { it.tile == tile }

    fun node(key: String): ProblemNode? = byKey[key]

    /** The parent key of a node, or null when it is a top category. */
    fun parentId(key: String): String? = parentOf[key]

    /** The top category a node is answered under, walking up to it. */
    fun categoryOf(key: String): ProblemNode {
        var id = key
        // Climbs until a key has no parent. An unknown key also has no parent entry, so getValue
        // throws NoSuchElementException rather than returning null.
        while (true) id = parentOf[id] ?: return byKey.getValue(id)
    }

    /**
     * The top category a node is answered under, walked from the node's entry
     * id (or from [key] itself when no node has that key).
     */
    fun homeCategoryOf(key: String): ProblemNode {
        val node = byKey[key]
        // Walks from the entry id, which can differ from the key. That id must itself be a key in
        // the tree, or categoryOf throws.
        return categoryOf(node?.id ?: key)
    }

    /** The number of top-level categories other than "other". */
    fun realCategoryCount(): Int = categories.count { it.tile != "other" }

    /** The label for a node in a language: its own, else English, else the key. */
    fun label(key: String, lang: String): String {
        val node = byKey[key] ?: return key
        val code = if (lang == "fil") "tl" else lang // Filipino texts are stored under "tl"
        return node.labels[code] ?: node.labels["en"] ?: key
    }

    /**
     * The label for a key without ever falling back to the raw key: the node's
     * own text in [lang], else its nearest ancestor's text, else null.
     */
    fun labelOrParent(key: String, lang: String): String? {
        val code = AppLanguage.api(lang)
        var id: String? = key
        while (id != null) {
            // Unlike label, there is no English fallback: a missing translation moves to the
            // parent's text in the same language.
            byKey[id]?.labels?.get(code)?.let { return it }
            id = parentOf[id]
        }
        return null
    }

    /**
     * The explanation of a node in a language: its own, else English unless the
     * node has a label in that language; null when there is none.
     */
    fun description(key: String, lang: String): String? {
        val node = byKey[key] ?: return null
        val code = if (lang == "fil") "tl" else lang // Filipino texts are stored under "tl"
        // English is used only when the node has no label in that language, so a translated label
        // is never paired with an English explanation.
        return node.descriptions[code] ?: node.descriptions["en"]?.takeIf { "$code" !in node.labels }
    }

    /** The trail to a node for display, e.g. "General symptoms › Fatigue". */
    fun trail(key: String, lang: String): String {
        val parts = ArrayList<String>()
        val seen = HashSet<String>()
        var id: String? = key
        // The seen set stops the walk if a key ever repeats in the chain.
        while (id != null && seen.add(id)) {
            parts.add(label(id, lang))
            id = parentOf[id]
        }
        // Parts are gathered leaf first, e.g. ["Fatigue", "General symptoms"], then reversed so
        // the category leads.
        return parts.reversed().joinToString(" › ")
    }

    companion object {
        fun parse(json: String): ProblemTree {
            val cats = JSONObject(json).getJSONArray("categories")
            // A missing "categories" array throws JSONException.
            return ProblemTree((0 until cats.length()).map { parseNode(cats.getJSONObject(it)) })
        }

        private fun parseNode(o: JSONObject): ProblemNode = ProblemNode(
            id = o.getString("id"),
            labels = byLanguage(o.getJSONObject("label")),
            children = if (!o.has("children")) emptyList() else {
                val arr = o.getJSONArray("children")
                (0 until arr.length()).map { parseNode(arr.getJSONObject(it)) }
            },
            // The explicit `key` when present, else the entry `id`.
            key = if (o.has("key") && !o.isNull("key")) o.getString("key") else o.getString("id"),
            tile = if (o.has("tile") && !o.isNull("tile")) o.getString("tile") else null,
            flat = o.optBoolean("flat", false),
            cue = if (o.has("cue") && !o.isNull("cue")) o.getString("cue") else null,
            danger = if (o.has("danger") && !o.isNull("danger")) o.getString("danger") else null,
            // Per-language explanations; empty when the node has none.
            descriptions = o.optJSONObject("description")?.let(::byLanguage) ?: emptyMap(),
        )

        private fun byLanguage(texts: JSONObject): Map<String, String> {
            val map = HashMap<String, String>()
            val keys = texts.keys()
            while (keys.hasNext()) keys.next().let { map[it] = texts.getString(it) }
            return map
        }
    }
}
