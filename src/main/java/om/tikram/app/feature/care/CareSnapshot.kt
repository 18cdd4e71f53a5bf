package om.tikram.app.feature.care

data class CareSnapshot(
    val promptTaskId: String? = null,
    val promptJobs: Map<String, String> = emptyMap(),
    val rows: Map<String, CareRow> = emptyMap(),
) {
    /**
     * Never null; a task with no stored row gets a default row, so an asksHome task counts as an
     * unanswered question.
     */
    fun row(task: CareTask) = rows[task.id] ?: CareRow(task.id)

    // Tasks that ask about the home are shown only once answered "yes".
    fun tasksToShow() = CareTask.entries.filterNot { it.asksHome && row(it).hasItem != true }

    // Tasks that ask about the home and have not been answered yet.
    fun questions() = CareTask.entries.filter { it.asksHome && row(it).hasItem == null }
}
