package om.tikram.app.feature.ask

import om.tikram.app.data.model.StylePreferences

/**
 * One selected job's style, carried as one value.
 */
data class JobStyleUi(
    val style: StylePreferences,
    val household: StylePreferences?,
    val saving: Boolean,
    val editable: Boolean,
    val note: String? = null,
)
