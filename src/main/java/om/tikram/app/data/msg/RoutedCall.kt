package om.tikram.app.data.msg

import om.tikram.app.data.cmf.CmfObject

/** An operation together with its object body. */
class RoutedCall(val op: MsgOp, val body: CmfObject)
