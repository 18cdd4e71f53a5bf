/*
 * Builds the problem choices for an item, either every urgent leaf in a subtree or the item's
 * direct children. Both lists go through `dedupedChoices`, which collapses rows with
 * `dedupeProblemRows` and maps the rows that remain to id and label pairs in the requested
 * language. A node counts as urgent only as a leaf, through its cue or through
 * `immediateSparksClass`.
 */
package om.tikram.app.flow

import om.tikram.app.feature.ask.ProblemNode
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.ask.dedupeProblemRows
import om.tikram.app.feature.ask.outcomeStrictness

/** Leaf needing an urgent outcome. */
fun urgentLeaf(node: ProblemNode): Boolean {
    // An inner node is never urgent, even when its cue is "safety" or "gas".
    if (node.children.isNotEmpty()) return false
    if (node.cue == "safety" || node.cue == "gas") return true
    // The English label is passed here whatever language the caller asked for.
    if (immediateSparksClass(
            node.id,
            node.cue,
            node.labels["en"],
        ) != null
    ) {
        return true
    }
    return false
}

/** Urgent problems anywhere under the root. */
fun urgentProblemChoices(
    tree: ProblemTree,
    root: ProblemNode,
    lang: String,
): List<EquipmentSelectionChoice> {
    val out = ArrayList<ProblemNode>()
    // Depth-first and parent before children, so the urgent leaves keep their tree order.
    fun walk(node: ProblemNode) {
        if (urgentLeaf(node)) out.add(node)
        for (child in node.children) walk(child)
    }
    walk(root)
    return dedupedChoices(tree, out, lang)
}

/** Top-level problems for one item. */
fun itemProblemChoices(
    tree: ProblemTree,
    root: ProblemNode,
    lang: String,
): List<EquipmentSelectionChoice> =
    dedupedChoices(
        tree,
        root.children,
        lang,
    )

private fun dedupedChoices(
    tree: ProblemTree,
    nodes: List<ProblemNode>,
    lang: String,
): List<EquipmentSelectionChoice> =
    dedupeProblemRows(
        rows = nodes,
        leafId = { it.id },
        label = { tree.label(it.key, lang) },
        strictness = {
            it.outcomeStrictness() * 2 +
                if (urgentLeaf(it)) 1 else 0
        },
    ).map {
        // The choice id is the node's key, while the dedupe above is keyed on the node's id.
        EquipmentSelectionChoice(
            id = it.key,
            label = tree.label(it.key, lang),
        )
    }
