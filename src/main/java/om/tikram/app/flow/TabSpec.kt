/*
 * Describes a tab by an integer label and an optional icon, which defaults to null.
 */
package om.tikram.app.flow

import om.tikram.app.design.IconName

data class TabSpec(val label: Int, val icon: IconName? = null)
