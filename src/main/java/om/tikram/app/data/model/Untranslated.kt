/*
 * A plain two-value enum, Unavailable or ContactDetail, carrying no data.
 */
package om.tikram.app.data.model

enum class Untranslated { Unavailable, ContactDetail }
