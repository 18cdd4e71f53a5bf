/*
 * Lists the fixed set of role pill kinds as plain enum constants.
 */
package om.tikram.app.feature.roles

enum class RolePillKind { Owner, Member, Staff, Guest, Dispatcher, Technician, OmaniPro, Ops, Dev }
