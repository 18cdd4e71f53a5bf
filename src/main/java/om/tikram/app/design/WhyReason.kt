package om.tikram.app.design

import androidx.compose.ui.text.AnnotatedString

/** One reason line with its icon. */
data class WhyReason(val icon: IconName, val text: AnnotatedString)
