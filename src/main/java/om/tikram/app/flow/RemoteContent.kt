package om.tikram.app.flow

import androidx.compose.runtime.Composable
import om.tikram.app.data.repo.Remote

/**
 * A flow screen over a [Remote] read: [content] with the value once it is there (a failed reload
 * keeps showing the last value), otherwise the [StatusScreen] for loading or the failure, with
 * [onRetry] and, when given, [onBack] in its app bar.
 */
@Composable
fun <T> RemoteContent(
    remote: Remote<T>,
    onRetry: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    retry: (() -> Unit)? = onRetry,
    onUp: (() -> Unit)? = onBack,
    content: @Composable (T) -> Unit,
) {
    val value = remote.valueOrNull
    if (value != null) content(value) else StatusScreen(remote, retry, back = onUp)
}
