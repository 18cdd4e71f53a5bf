package om.tikram.app.design

/** The navigation tabs. */
enum class NavTab { Ask, Jobs, Bayti, Me }
