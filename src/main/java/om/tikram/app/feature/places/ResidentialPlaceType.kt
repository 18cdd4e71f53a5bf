/*
 * Four residential place types, each paired with a lowercase string value.
 */
package om.tikram.app.feature.places

enum class ResidentialPlaceType(val wireValue: String) {
    Villa("villa"), Apartment("apartment"), Townhouse("townhouse"), Farmhouse("farmhouse"),
}
