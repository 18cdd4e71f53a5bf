package om.tikram.app.feature.roles

/**
 * The voluntary fee choices, in basis points, with their labels.
 * Unknown values fall back to the "none" choice.
 */
object VoluntaryFee {
    const val TITLE = "Voluntary fee"
    const val SENTENCE = "A higher voluntary fee puts you earlier in the invite order. It never changes the customer's price."

    val choices: List<Choice> = listOf(
        Choice(0, "none"),
        Choice(100, "+1%"),
        Choice(200, "+2%"),
        Choice(300, "+3%"),
    )

    /**
     * Never throws, because canonical maps unknown values to 0 and choices contains 0.
     */
    fun label(bp: Int): String = choices.first { it.bp == canonical(bp) }.label

    /**
     * Example: 150 is not listed, so it becomes 0.
     */
    fun canonical(bp: Int): Int = choices.firstOrNull { it.bp == bp }?.bp ?: 0

    const val DEFAULT_BP = 0

    data class Choice(val bp: Int, val label: String)
}
