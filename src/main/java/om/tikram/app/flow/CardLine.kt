/*
 * Holds a message together with its id and a done flag.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Message

internal class CardLine(val id: String, val message: Message, val done: Boolean)
