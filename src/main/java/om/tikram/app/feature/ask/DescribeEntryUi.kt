/*
 * Immutable state object holding the display strings, the draft text, photo count and labels, and
 * the editing, voice, start and starting flags; the photo fields default to empty.
 */
package om.tikram.app.feature.ask

data class DescribeEntryUi(
    val selectedProblem: String,
    val prompt: String,
    val addPhotos: String,
    val startQuestions: String,
    val draft: String,
    val photoCount: Int = 0,
    val photoLabels: List<String> = emptyList(),
    val photoCountLabel: String = "",
    val editingEnabled: Boolean = true,
    val voiceBusy: Boolean = false,
    val startEnabled: Boolean = true,
    val starting: Boolean = false,
)
