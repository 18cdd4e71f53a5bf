/*
 * Orders MerchantHoursDay entries by the natural ordering of their weekday field.
 */
package om.tikram.app.feature.pro

import om.tikram.app.data.model.MerchantHoursDay

class MerchantHoursWeekdayComparator : Comparator<MerchantHoursDay> {
	override fun compare(a: MerchantHoursDay, b: MerchantHoursDay) =
		a.weekday.compareTo(b.weekday)
}
