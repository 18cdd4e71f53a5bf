/*
 * Declares five fixed categories: Owner, Family, Maid, Gate and Limited.
 */
package om.tikram.app.flow

enum class CanLine { Owner, Family, Maid, Gate, Limited }
