package om.tikram.app.voice

/** What a recognition service reported about language packs: installed, pending and downloadable. */
data class LanguageSupport(
    val installed: List<String>,
    val pending: List<String> = emptyList(),
    val downloadable: List<String> = emptyList(),
)
