/*
 * Names two urgent hazard kinds, Gas and Electrical, with no further data.
 */
package om.tikram.app.flow

enum class UrgentHazard { Gas, Electrical }
