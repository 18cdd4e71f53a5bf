/*
 * Five join roles: Family, Housemaid, Driver and Guard, plus Custom.
 */
package om.tikram.app.flow

enum class JoinRole { Family, Housemaid, Driver, Guard, Custom }
