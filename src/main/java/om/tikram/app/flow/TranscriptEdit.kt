package om.tikram.app.flow

import om.tikram.app.data.repo.newId

/** Source edit for one message's recording: the words transcribed (`words` moves while
 *  typing; `postWords`/`postId` are the last submitted text and its id) plus the conversation
 *  it was dictated into. */
data class TranscriptEdit(
  val messageId: String, val typeInstead: Boolean, val words: String,
  val binding: TranscriptBinding,
  val postWords: String? = null, val postId: String? = null, val sending: Boolean = false,
) {
  /** Submit the editor's text. Whitespace is collapsed to single spaces and the result is cut
   *  to 2000 characters. A retry reuses the same id only while the submitted text is identical
   *  to the prior attempt; otherwise a fresh id is taken. Returns null when there is nothing to
   *  send or a send is already in flight. */
  fun submit(text: String, nextId: () -> String = ::newId): TranscriptEdit? {
    if (sending) return null
    // Example: "  hi\n  there " becomes "hi there"; whitespace-only text ends empty.
    val t = Regex("\\s+").replace(text.trim().replace('\n', ' '), " ").take(2_000)
    if (t.isEmpty()) return null
    // `words` keeps the raw text, not the collapsed text; identical text with no prior `postId`
    // still takes a fresh id.
    return copy(words = text, postWords = t, postId = if (postWords == t) postId ?: nextId() else nextId(), sending = true)
  }
}
