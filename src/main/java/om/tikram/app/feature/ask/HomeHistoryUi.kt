package om.tikram.app.feature.ask

import om.tikram.app.data.model.HistoryView

/**
 * Everything the history needs — the viewer's state, and the callbacks that drive it.
 * Carried as one value instead of fifteen parameters.
 */
class HomeHistoryUi(
    val view: HistoryView,
    val editing: Boolean,
    val draft: String,
    val damage: String,
    val busy: Boolean,
    val onYes: () -> Unit,
    val onNo: () -> Unit,
    val onEarlyContinue: () -> Unit,
    val onDamage: (String) -> Unit,
    val onAdd: () -> Unit,
    val onEdit: () -> Unit,
    val onDraft: (String) -> Unit,
    val onSkip: () -> Unit,
    val onRevisit: () -> Unit,
    val onNewRound: () -> Unit,
)
