/*
 * Holds an automatically chosen town under a region key, wilayaId optional.
 */
package om.tikram.app.flow

data class AutomaticTownSelection(
    val regionKey: String,
    val wilayaId: Int?,
    val town: String,
)
