/*
 * Plain data for one home person; the photo bitmap may be null.
 */
package om.tikram.app.feature.home

import androidx.compose.ui.graphics.ImageBitmap

data class MyHomePerson(
    val id: String,
    val name: String,
    val line: String,
    val photo: ImageBitmap? = null,
)
