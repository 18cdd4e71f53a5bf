package om.tikram.app.navigation

import androidx.navigation.NavHostController

/**
 * Router-agnostic navigation callbacks for the role surfaces.
 *
 * A role frame never imports the Navigation stack; the graph owns the mapping from
 * route ids to destinations.
 */
class RoleNav(
    val go: (String) -> Unit,
    val replace: (String) -> Unit,
    val root: (String) -> Unit,
    val back: () -> Unit,
    private val languageNow: () -> String,
    val onLanguage: (String) -> Unit,
    private val has: (String) -> Boolean = { true },
) {
    /** The current language, read on each access. */
    val language: String get() = languageNow()

    /** Whether [route] is part of the mounted graph. */
    fun exists(route: String): Boolean = has(route)

    // A RoleNav built without this factory keeps `has = { true }`, so `exists` reports every
    // route. This lambda reads `nav.graph` on each call, so it reflects whichever graph is set at
    // that moment.
    companion object {
        /** Bind to the mounted graph — `exists` answers from `findNode` membership. */
        fun of(
            nav: NavHostController,
            go: (String) -> Unit,
            replace: (String) -> Unit,
            root: (String) -> Unit,
            back: () -> Unit,
            language: () -> String,
            onLanguage: (String) -> Unit,
        ) = RoleNav(go, replace, root, back, language, onLanguage,
            has = { nav.graph.findNode(it) != null })
    }
}
