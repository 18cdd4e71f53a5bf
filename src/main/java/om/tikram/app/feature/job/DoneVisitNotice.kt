/*
 * Declares exactly two field-less constants, so a when over them can be exhaustive.
 */
package om.tikram.app.feature.job

enum class DoneVisitNotice { Charged, Direct }
