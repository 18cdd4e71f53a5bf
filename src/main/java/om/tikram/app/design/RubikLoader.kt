package om.tikram.app.design

import android.content.Context
import android.graphics.Typeface

import androidx.compose.ui.text.font.AndroidFont

/** Loads a Rubik font at the requested weight through [rubikTypeface]. */
internal object RubikLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? =
        rubikTypeface(context, font.weight.weight)

    /**
     * Loading is synchronous either way, matching the Blocking strategy.
     */
    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? =
        loadBlocking(context, font)
}
