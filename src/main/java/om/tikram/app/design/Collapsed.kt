package om.tikram.app.design

/** Holds text after its whitespace has been collapsed. */
private class Collapsed(val text: String)
