package om.tikram.app.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Elevation leaf values. */
public object TikramElevation {
    /** CSS box-shadow for larger surfaces. */
    public const val shadow: String = "0 10px 30px rgba(27,36,35,.10)"

    /** CSS box-shadow for smaller surfaces. */
    public const val shadowSmall: String = "0 2px 8px rgba(27,36,35,.08)"

    public val level0: Dp = 0.dp

    public val level1: Dp = 1.dp

    /**
     * This is 3.dp, not 2.dp. The level number is a rank, not a dp value.
     */
    public val level2: Dp = 3.dp
}
