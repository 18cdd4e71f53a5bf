package om.tikram.app.design

/** The kind of a banner. */
enum class BannerKind { Info, Error, Offline }
