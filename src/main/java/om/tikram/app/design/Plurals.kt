/*
 * Uses mtd_others only when n is exactly 1 and mtd_others_many otherwise, passing n to either.
 */
package om.tikram.app.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R

@Composable
fun mtdOthersLabel(n: Int): String =
    if (n == 1) stringResource(R.string.mtd_others, n) else stringResource(R.string.mtd_others_many, n)
