package om.tikram.app.design

import androidx.compose.ui.text.AnnotatedString

/**
 * One step of a safety card, with its [text] already resolved to an [AnnotatedString].
 */
data class SafetyStep(val text: AnnotatedString)
