/*
 * Holds a start and end string with an optional label, converting to and from a CmfObject under
 * the keys start_at, end_at and label.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class Window(val startAt: String, val endAt: String, val label: String? = null) {
  fun toCmf(): CmfObject = cmfObject { put("start_at", startAt); put("end_at", endAt); put("label", label) }

  companion object {
    fun fromCmf(o: CmfObject): Window = Window(o.reqString("start_at"), o.reqString("end_at"), o.string("label"))
  }
}
