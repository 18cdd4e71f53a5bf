/*
 * Wilayat choice with a code, string-resource label, and muscat flag defaulting false.
 */
package om.tikram.app.feature.onboarding

import androidx.annotation.StringRes

class WilayatOption(
    val code: String,
    @StringRes val label: Int,
    val muscat: Boolean = false,
)
