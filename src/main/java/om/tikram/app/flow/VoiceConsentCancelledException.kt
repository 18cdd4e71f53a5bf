/*
 * Exception with no message or cause, told apart only by its type.
 */
package om.tikram.app.flow

class VoiceConsentCancelledException : Exception()
