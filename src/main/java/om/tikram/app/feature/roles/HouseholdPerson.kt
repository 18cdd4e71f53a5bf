package om.tikram.app.feature.roles

/**
 * One household member as the roster shows them — a pure-Kotlin, JVM-testable row.
 */
data class HouseholdPerson(
  /** Membership id — null when unknown. */
  val id: String?,
  /** Display name shown as the row title. */
  val name: String,
  /** First role line under the name. */
  val roleLine: String,
  /** A line listing the granted capabilities. */
  val canLine: String,
  /** Avatar initial letter. */
  val letter: String,
  /** Avatar tint. */
  val tint: String,
  /** True only for an unredeemed invite. */
  val pending: Boolean,
  /** True when the member can be removed. */
  val removable: Boolean,
  /** True when this member's permissions can be edited. */
  val canEdit: Boolean = false,
)
