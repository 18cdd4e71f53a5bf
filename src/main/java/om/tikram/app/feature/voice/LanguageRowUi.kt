/*
 * One row per language, pairing its code, name and native strings with a LanguageRowState.
 */
package om.tikram.app.feature.voice

data class LanguageRowUi(
    val code: String,
    val name: String,
    val native: String,
    val state: LanguageRowState,
)
