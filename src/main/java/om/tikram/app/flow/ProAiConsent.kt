/*
 * Holds the consent prompt text and encodes a grant as a granted@ record carrying the consent
 * version.
 */
package om.tikram.app.flow

/**
 * Pro AI consent. The version is part of the recorded grant.
 */
internal object ProAiConsent {
  const val VERSION: String = "2026-10-ai-pro-v1"
  const val ASK: String =
    "Let Nadeera's AI translate your messages for this customer?"
  const val ALLOW: String = "Allow"
  const val NOT_NOW: String = "Not now"
  const val LATER: String = "later"

  fun granted(version: String = VERSION): String = "granted@$version"

  /**
   * Returns null for a null record, a record without the prefix, or a blank version.
   */
  fun versionOf(record: String?): String? =
    record?.takeIf { it.startsWith("granted@") }
      ?.removePrefix("granted@")
      ?.takeIf { it.isNotBlank() }
}
