package om.tikram.app.feature.ask

/**
 * One self-test step shown to the customer.
 *
 * @property id Key for the test.
 * @property kind Which kind of step this is.
 * @property instruction Copy telling the customer what to do.
 * @property result Reported result, or null.
 * @property note Optional note, or null.
 * @property options Choices the customer can pick from.
 * @property ringProgress Fill of the cue ring.
 * @property ringLabel Label shown in the cue ring.
 * @property ringSub Text shown under the ring label.
 */
data class SelfTestUi(
    val id: String,
    val kind: SelfTestKind,
    val instruction: String,
    val result: String? = null,
    val note: String? = null,
    val options: List<String> = emptyList(),
    val ringProgress: Float = 1f,
    val ringLabel: String = "",
    val ringSub: String = "",
)
