package om.tikram.app.feature.roles

/**
 * The text inside a left-to-right isolate (U+2066 … U+2069), so prices, times and references keep
 * their order inside right-to-left text.
 */
fun String.ltr(): String = "\u2066$this\u2069"
