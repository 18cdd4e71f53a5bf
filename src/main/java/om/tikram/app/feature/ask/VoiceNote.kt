/*
 * Immutable record of display strings, where only the gloss may be null.
 */
package om.tikram.app.feature.ask

data class VoiceNote(val duration: String, val transcript: String, val gloss: String?, val time: String)
