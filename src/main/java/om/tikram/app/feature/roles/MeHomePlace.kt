/*
 * Cleaned home parts; when built by meHomePlace, at least one is non-null.
 */
package om.tikram.app.feature.roles

data class MeHomePlace(val area: String?, val wilayat: String?)
