/*
 * Three fixed values, Gas, Electrical and Water, carrying no data.
 */
package om.tikram.app.flow

enum class UrgentProCopy {
    Gas,
    Electrical,
    Water,
}
