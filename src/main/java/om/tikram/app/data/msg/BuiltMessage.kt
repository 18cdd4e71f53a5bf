/*
 * Groups five byte arrays; as a plain class, equality compares references.
 */
package om.tikram.app.data.msg

class BuiltMessage(
  val unsigned: ByteArray,
  val signed: ByteArray,
  val sig: ByteArray,
  val message: ByteArray,
  val frame: ByteArray,
)
