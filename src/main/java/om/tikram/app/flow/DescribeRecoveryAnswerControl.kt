/*
 * Holds an answer label, a failure flag and an optional retry callback that may be null.
 */
package om.tikram.app.flow

data class DescribeRecoveryAnswerControl(
    val label: String,
    val failed: Boolean,
    val retry: (() -> Unit)?,
)
