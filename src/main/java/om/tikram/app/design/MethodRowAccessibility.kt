package om.tikram.app.design

import androidx.compose.ui.semantics.Role

/**
 * The accessibility semantics of a method row: whether it is selectable, whether it is
 * selected, and the role it is announced with.
 */
data class MethodRowAccessibility(val isSelectable: Boolean, val selected: Boolean, val role: Role)
