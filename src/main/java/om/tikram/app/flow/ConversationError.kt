/*
 * Holds a conversation error as a string resource id with optional server text.
 */
package om.tikram.app.flow

import androidx.annotation.StringRes

internal data class ConversationError(
    @StringRes val res: Int,
    val server: String? = null,
)
