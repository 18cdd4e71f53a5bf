/*
 * Three plain values, Soon, Until and Expired, with no attached data.
 */
package om.tikram.app.flow

enum class ValidityLine {
    Soon,
    Until,
    Expired,
}
