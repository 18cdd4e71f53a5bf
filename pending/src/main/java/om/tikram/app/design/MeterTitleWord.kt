package om.tikram.app.design

/**
 * One word of the title line: its [start] offset and its [end] offset in the line.
 */
private data class MeterTitleWord(val start: Int, val end: Int)
