/*
 * Converts merchant hours between the data class and its CmfObject form. toCmf nests each day's
 * open and close ranges inside its day object and writes the closures and the emergency flag
 * beside them. fromCmf reads the same keys back and also reads confirmed, which toCmf never
 * writes. A round trip keeps the days and closures but trims whitespace around notes.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * The merchant's weekly opening hours and one-off closures.
 *
 * Weekly has exactly seven entries, weekdays 0..6. `confirmed` is read from the wire but not
 * written back by [toCmf].
 */
data class MerchantHours(
    val weekly: List<MerchantHoursDay>,
    val closures: List<MerchantClosure>,
    val emergency247: Boolean,
    val confirmed: Boolean,
) {
    fun toCmf(): CmfObject = cmfObject {
        // Days are written in weekday order whatever their list order, so a list holding weekdays
        // 3, 0, 1 is written as 0, 1, 3.
        putList("weekly", weekly.sortedBy { it.weekday }) { day ->
            cmfObject {
                put("weekday", day.weekday)
                putList("ranges", day.ranges) { range ->
                    cmfObject {
                        put("open", range.open)
                        put("close", range.close)
                    }
                }
            }
        }
        putList("closures", closures) { closure ->
            cmfObject {
                put("from", closure.from)
                put("to", closure.to)
                val note = closure.note.trim()
                // A note that is empty after trimming adds no key, and fromCmf reads that missing
                // key back as an empty string.
                if (note.isNotEmpty()) put("note", note)
            }
        }
        put("emergency_247", emergency247)
    }

    companion object {
        fun fromCmf(o: CmfObject): MerchantHours = MerchantHours(
            weekly = o.objects("weekly") { day ->
                MerchantHoursDay(
                    weekday = day.reqInt("weekday"),
                    ranges = day.objects("ranges") { range ->
                        MerchantHoursRange(
                            open = range.reqString("open"),
                            close = range.reqString("close"),
                        )
                    },
                )
            },
            closures = o.objects("closures") { row ->
                MerchantClosure(
                    from = row.reqString("from"),
                    to = row.reqString("to"),
                    note = row.string("note") ?: "",
                )
            },
            emergency247 = o.reqBool("emergency_247"),
            confirmed = o.reqBool("confirmed"),
        )
    }

}
