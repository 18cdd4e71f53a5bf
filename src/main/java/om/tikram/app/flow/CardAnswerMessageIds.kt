/*
 * One shared function object, visible only inside this file, that maps each Message to its id.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Message

private object CardAnswerMessageIds : (Message) -> String {
    override fun invoke(message: Message): String = message.id
}
