/*
 * The five states a language row can be in, kept in LanguageRowUi.state.
 */
package om.tikram.app.feature.voice

enum class LanguageRowState { OnPhone, Download, Downloading, Missing, Unknown }
