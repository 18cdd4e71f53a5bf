/*
 * Describes one navigation entry: key, label, selection, icon content, select callback, and an
 * optional badge count or dot.
 */
package om.tikram.app.design

import androidx.compose.runtime.Composable

data class AdaptiveNavigationItem(
    val key: String,
    val label: String,
    val selected: Boolean,
    val enabled: Boolean = true,
    val icon: @Composable () -> Unit,
    val onSelect: () -> Unit,
    val badge: Int = 0,
    val dot: Boolean = false,
)
