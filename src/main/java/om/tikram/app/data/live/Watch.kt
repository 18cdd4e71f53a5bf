package om.tikram.app.data.live

/** Wait state for newer messages: its start, the reads taken so far, and when the next one is due. */
class Watch(
    val since: Long,
    var reads: Int = 0,
    var due: Long,
)
