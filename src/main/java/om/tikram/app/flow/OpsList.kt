/*
 * Holds the loaded ops review list as one of three variants, each wrapping the items of one review
 * kind.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport

/** The currently loaded ops review list. */
sealed interface OpsList {
    data class Safety(val items: List<OpsSafetyReport>) : OpsList
    data class Concerns(val items: List<OpsConcern>) : OpsList
    data class Frozen(val items: List<OpsFrozenPayout>) : OpsList
}
