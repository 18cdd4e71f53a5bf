package om.tikram.app.design

/** The kinds of page band. */
enum class BandKind { Hero, Night, Safety, Honey, Category }
