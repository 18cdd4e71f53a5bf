package om.tikram.app.feature.feedback

import androidx.compose.runtime.DisposableEffectResult

/** The handle `DisposableEffect`'s block returns; its [dispose] does nothing. */
private class SecureWindowDisposable : DisposableEffectResult { override fun dispose() {} }
