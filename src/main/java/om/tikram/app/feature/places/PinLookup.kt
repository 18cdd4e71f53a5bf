package om.tikram.app.feature.places

/**
 * The lookup states a locate trigger can land in. [Idle] is both the resting state
 * and the resolved state — by then the located pin has been delivered to the caller,
 * so the surface has nothing left to say.
 */
enum class PinLookup { Idle, Locating, Denied, NotFound }
