package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The part of the day the home greeting speaks to ([dayPartAt]). */
enum class DayPart { Morning, Afternoon, Evening, Night }

/** The day part now, in Muscat; read once when the screen is first composed. */
@Composable
fun rememberDayPart(): DayPart = remember { dayPartAt(System.currentTimeMillis()) }
