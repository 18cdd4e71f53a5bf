package om.tikram.app.flow

import androidx.compose.runtime.compositionLocalOf

/** The model's reload tick, provided by the nav host; screens key their loads on it. */
val LocalReloadTick = compositionLocalOf { 0 }

/**
 * The nav host's back action: pop when there is an entry underneath, otherwise go home. Null
 * outside the nav host.
 */
val localFlowBack = compositionLocalOf<(() -> Unit)?> { null }
