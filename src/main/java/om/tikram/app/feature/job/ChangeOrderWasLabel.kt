/*
 * Names two label choices for a change order's earlier amount: paid so far, or total.
 */
package om.tikram.app.feature.job

enum class ChangeOrderWasLabel { PaidSoFar, Total }
