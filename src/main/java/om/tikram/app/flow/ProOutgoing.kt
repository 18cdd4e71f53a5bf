/*
 * The two outgoing kinds, Note and Reply, as a closed set.
 */
package om.tikram.app.flow

enum class ProOutgoing { Note, Reply }
