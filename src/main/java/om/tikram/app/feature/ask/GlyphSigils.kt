package om.tikram.app.feature.ask

// MARK: - glyph art

// The sigil strokes, indexed by position; index 0 is null, meaning "no sigil".
internal object GlyphSigils {
  private val paths: List<String?> = listOf(
    null,
    "M16.6 5.4a2.3 2.3 0 1 0 4.6 0a2.3 2.3 0 1 0 -4.6 0",
    "M17 7.6l2.3-4.8 2.3 4.8z",
    "M16.8 2.8h4.6v4.6h-4.6z",
    "M19.1 2.4v5.2M16.5 5h5.2",
    "M16.7 2.7l4.6 4.6",
    "M19.1 2.4l2.3 2.6-2.3 2.6-2.3-2.6z",
    "M19.1 2.4v4.8M17.2 5.4l1.9 1.8 1.9-1.8",
    "M17.2 2.6v4.8M20.8 2.6v4.8",
    "M16.6 6.8a2.5 2.5 0 0 1 5 0",
    "M16.6 5.2l1.7 1.7 3.2-3.4",
    "M16.8 2.8l4.4 4.4M21.2 2.8l-4.4 4.4",
    "M16.6 3.4h4.8M16.6 6.2h4.8",
  )

  /**
   * Valid indices are 0..12; any other index throws IndexOutOfBoundsException instead of returning
   * null.
   */
  fun of(index: Int): String? = paths[index]
}
