package om.tikram.app.feature.places

/**
 * The public pin as the editor holds it before a save: a point only, with no accuracy, which
 * [publicPinPatchChoice] checks against the exact pin and the allowed distance.
 */
typealias PublicPinDraft = MapPin
