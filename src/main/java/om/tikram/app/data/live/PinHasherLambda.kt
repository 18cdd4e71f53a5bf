/*
 * Exposes PinHasher.hash as a suspending lambda of pin, salt and iterations.
 */
package om.tikram.app.data.live

import om.tikram.app.data.session.PinHasher

internal val pinHasherLambda: suspend (String, ByteArray, Int) -> ByteArray =
    { pin, salt, iterations -> PinHasher.hash(pin, salt, iterations) }
