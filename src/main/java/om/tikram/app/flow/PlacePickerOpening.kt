/*
 * Holds the state captured when the place picker opened, so that placePickerCallbackCurrent can
 * later compare it with the live scope, editor id, generation and mode. Empty stands for "no
 * picker opened". Its mode is Closed, so it never passes that check. The saver flattens an opening
 * into a fixed fifteen-element list for Compose saved state and rebuilds it by position.
 */
package om.tikram.app.flow

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

internal data class PlacePickerOpening(
    val scope: PlacePinSuggestionScope,
    val editorId: String?,
    val generation: Long,
    val mode: MapPick,
) {
    /**
     * The save and restore lists share indexes 0 to 14. Adding or reordering a field means
     * changing both sides in step. The mode is saved by enum name and restored with valueOf, which
     * throws on a name that is not a MapPick constant. A nullable string that really was empty
     * comes back as null, while language is non-null and is restored unchanged.
     */
    companion object {
        /**
         * The -1 generations and null identifiers fail the signed-in and household checks that
         * placePinSuggestionCurrent applies.
         */
        val Empty = PlacePickerOpening(
            scope = PlacePinSuggestionScope(
                editorGeneration = -1L,
                pinGeneration = -1L,
                draftGeneration = -1L,
                signedIn = false,
                userId = null,
                verifiedUserId = null,
                authGeneration = -1L,
                contextKey = null,
                householdId = null,
                contextSelectionVersion = -1L,
                language = "",
                languageGeneration = -1L,
            ),
            editorId = null,
            generation = -1L,
            mode = MapPick.Closed,
        )

        // Nullable strings are stored as "" and restored as null.
        val saver: Saver<PlacePickerOpening, Any> = listSaver(
            save = {
                listOf(
                    it.scope.editorGeneration,
                    it.scope.pinGeneration,
                    it.scope.draftGeneration,
                    it.scope.signedIn,
                    it.scope.userId.orEmpty(),
                    it.scope.verifiedUserId.orEmpty(),
                    it.scope.authGeneration,
                    it.scope.contextKey.orEmpty(),
                    it.scope.householdId.orEmpty(),
                    it.scope.contextSelectionVersion,
                    it.scope.language,
                    it.scope.languageGeneration,
                    it.editorId.orEmpty(),
                    it.generation,
                    it.mode.name,
                )
            },
            restore = {
                PlacePickerOpening(
                    scope = PlacePinSuggestionScope(
                        editorGeneration = it[0] as Long,
                        pinGeneration = it[1] as Long,
                        draftGeneration = it[2] as Long,
                        signedIn = it[3] as Boolean,
                        userId = (it[4] as String).let { value -> value.ifEmpty { null } },
                        verifiedUserId = (it[5] as String).let { value -> value.ifEmpty { null } },
                        authGeneration = it[6] as Long,
                        contextKey = (it[7] as String).let { value -> value.ifEmpty { null } },
                        householdId = (it[8] as String).let { value -> value.ifEmpty { null } },
                        contextSelectionVersion = it[9] as Long,
                        language = it[10] as String,
                        languageGeneration = it[11] as Long,
                    ),
                    editorId = (it[12] as String).let { value -> value.ifEmpty { null } },
                    generation = it[13] as Long,
                    mode = MapPick.valueOf(it[14] as String),
                )
            },
        )
    }
}
