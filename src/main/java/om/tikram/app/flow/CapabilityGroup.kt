/*
 * Groups a list of problem nodes under one key.
 */
package om.tikram.app.flow

import om.tikram.app.feature.ask.ProblemNode

data class CapabilityGroup(val key: String, val leaves: List<ProblemNode>)
