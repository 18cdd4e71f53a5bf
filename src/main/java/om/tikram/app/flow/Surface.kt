/*
 * Enumerates five surfaces: Customer, Staff, ProLeads, Technician and Ops.
 */
package om.tikram.app.flow

enum class Surface { Customer, Staff, ProLeads, Technician, Ops }
