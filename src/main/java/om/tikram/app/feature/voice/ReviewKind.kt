/*
 * The review cases; in reviewNotice only Words and Poor can lead to the NoWords notice.
 */
package om.tikram.app.feature.voice

enum class ReviewKind {
    Words, Poor, NoRecognizer, SettingOff, NotOnThisPhone, Failed,
    LanguageMissing, LanguageDownload, Downloading,
}
