package om.tikram.app.data.model

/** One day of the weekly schedule: a weekday and its opening ranges. */
data class MerchantHoursDay(
    val weekday: Int,
    val ranges: List<MerchantHoursRange>,
)
