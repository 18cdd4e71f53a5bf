package om.tikram.app.media

import androidx.exifinterface.media.ExifInterface
import kotlin.math.abs
import kotlin.math.roundToInt

/// Square cropping geometry for a round avatar. Everything here is pure
/// float arithmetic: which square of the source picture ends up inside the
/// visible circle, given the user's zoom and pan.

object AvatarCrop {
    /// Pinch only ever zooms IN past covering: 1.0 means the picture just
    /// covers the circle.
    const val MIN_USER_SCALE = 1f
    const val MAX_USER_SCALE = 4f

    /// How much of the shorter viewport side the circle covers.
    const val CIRCLE_FRACTION = 0.78f

    /// Output avatar edge in pixels.
    const val OUTPUT_PX = 512

    /// Upper bound for the saved avatar file, in bytes.
    const val SAVED_BYTE_CAP = 512 * 1024

    /// Largest edge we decode before cropping.
    const val DECODE_EDGE = 2_048

    enum class OrientOp { Rotate90, Rotate180, Rotate270, FlipHorizontal }

    fun viewOf(imageWidth: Int, imageHeight: Int, viewportWidth: Float, viewportHeight: Float): AvatarView? {
        if (imageWidth <= 0 || imageHeight <= 0 || viewportWidth <= 0f || viewportHeight <= 0f) return null
        val circle = minOf(viewportWidth, viewportHeight) * CIRCLE_FRACTION
        if (circle <= 0f) return null
        return AvatarView(imageWidth, imageHeight, viewportWidth, viewportHeight, circle)
    }

    /// The factor that makes the picture COVER the circle: the shorter side
    /// is scaled to the circle, so both displayed sides are `>= circle`.
    fun coverScale(imageWidth: Int, imageHeight: Int, circle: Float): Float {
        require(imageWidth > 0 && imageHeight > 0 && circle > 0f) { "picture" }
        // Example: 1000x500 with circle 390 gives max(0.39, 0.78) = 0.78, displayed as 780x390;
        // the short side equals the circle.
        return maxOf(circle / imageWidth, circle / imageHeight)
    }

    /// Clamps a transform so the circle never sees past the picture's edge.
    /// The user scale is coerced FIRST, so rendering and sampling cannot see
    /// two different scales. Non-finite values fall back to the defaults.
    fun clamp(view: AvatarView, raw: AvatarTransform): AvatarTransform {
        requireView(view)
        // `<=` so that NaN fails the finiteness check as well.
        val userScale = if (kotlin.math.abs(raw.userScale) <= Float.MAX_VALUE) {
            raw.userScale.coerceIn(
                MIN_USER_SCALE,
                MAX_USER_SCALE,
            )
        } else {
            MIN_USER_SCALE
        }
        val scale = coverScale(view.imageWidth, view.imageHeight, view.circle) * userScale
        val displayedWidth = view.imageWidth * scale
        val displayedHeight = view.imageHeight * scale
        // The image as laid out with zero pan, and the circle rectangle the
        // viewport centres. Both as left/top, both in view space.
        val imageLeft0 = (view.viewportWidth - displayedWidth) / 2f
        val imageTop0 = (view.viewportHeight - displayedHeight) / 2f
        val circleLeft = (view.viewportWidth - view.circle) / 2f
        val circleTop = (view.viewportHeight - view.circle) / 2f

        // `imageLeft0 + panX` must be pinned between "right edge at the
        // circle's right" and "left edge at the circle's left", on EACH
        // axis:
        //   panX in [circleLeft + circle - displayedWidth - imageLeft0,
        //            circleLeft                           - imageLeft0]
        val minPanX = view.circle + circleLeft - displayedWidth - imageLeft0
        val maxPanX = circleLeft - imageLeft0
        val minPanY = view.circle + circleTop - displayedHeight - imageTop0
        val maxPanY = circleTop - imageTop0
        return AvatarTransform(
            userScale = userScale,
            panX = coerceRange(raw.panX, minPanX, maxPanX),
            panY = coerceRange(raw.panY, minPanY, maxPanY),
        )
    }

    /// A gesture's move step, composed onto the state it started from and
    /// clamped once. Non-finite or non-positive zoom and non-finite pans are
    /// ignored.
    fun moved(
        view: AvatarView,
        transform: AvatarTransform,
        panX: Float,
        panY: Float,
        zoom: Float,
    ): AvatarTransform = clamp(
        view,
        AvatarTransform(
            if (kotlin.math.abs(zoom) <= Float.MAX_VALUE && zoom > 0f) transform.userScale * zoom else transform.userScale,
            transform.panX + panX.let { if (kotlin.math.abs(it) <= Float.MAX_VALUE) it else 0f },
            transform.panY + panY.let { if (kotlin.math.abs(it) <= Float.MAX_VALUE) it else 0f },
        ),
    )

    /// Where the crop square sits in the SOURCE, for the clamped transform.
    fun sourceSquare(view: AvatarView, transform: AvatarTransform): SourceSquare {
        // Clamping again means an unclamped transform still yields the square that rendering
        // shows.
        val clamped = clamp(view, transform)
        val scale = coverScale(view.imageWidth, view.imageHeight, view.circle) * clamped.userScale
        val displayedWidth = view.imageWidth * scale
        val displayedHeight = view.imageHeight * scale
        // The source point under the circle's top-left corner, and the
        // circle's side, both converted from view pixels to source pixels.
        val imageLeft = (view.viewportWidth - displayedWidth) / 2f + clamped.panX
        val imageTop = (view.viewportHeight - displayedHeight) / 2f + clamped.panY
        val circleLeft = (view.viewportWidth - view.circle) / 2f
        val circleTop = (view.viewportHeight - view.circle) / 2f
        // With the example above and pan 0, scale is 0.78, giving left (55 + 140) / 0.78 = 250,
        // top 0, size 390 / 0.78 = 500.
        return SourceSquare(
            left = (circleLeft - imageLeft) / scale,
            top = (circleTop - imageTop) / scale,
            size = view.circle / scale,
        )
    }

    /// Rounds a source square to an integer crop that fits inside the
    /// picture.
    fun pixelSquare(imageWidth: Int, imageHeight: Int, square: SourceSquare): PixelSquare {
        require(imageWidth > 0 && imageHeight > 0) { "picture" }
        val maxSquareSize = minOf(imageWidth, imageHeight)
        // Size is clamped to [1, shorter side] first, so a square that fits always exists.
        var size = square.size.roundToInt().coerceIn(1, maxSquareSize)
        var x = (square.left.takeIf { abs(it) <= Float.MAX_VALUE } ?: 0f).roundToInt()
        var y = (square.top.takeIf { abs(it) <= Float.MAX_VALUE } ?: 0f).roundToInt()
        // Each repair feeds the next: position first, then size, then
        // position again.
        if (x < 0) x = 0
        if (y < 0) y = 0
        // Rounding left and size separately can overshoot an edge by a pixel. Shifting the square
        // back keeps its size where possible.
        if (x + size > imageWidth) x = (imageWidth - size).coerceAtLeast(0)
        if (y + size > imageHeight) y = (imageHeight - size).coerceAtLeast(0)
        // Size shrinks only if shifting alone could not fit the square.
        if (x + size > imageWidth) size = (imageWidth - x).coerceAtLeast(1)
        if (y + size > imageHeight) size = (imageHeight - y).coerceAtLeast(1)
        if (x + size > imageWidth) x = (imageWidth - size).coerceAtLeast(0)
        if (y + size > imageHeight) y = (imageHeight - size).coerceAtLeast(0)
        return PixelSquare(x, y, size)
    }

    /// ExifInterface's orientation: a rotation, a mirror, or both, in this
    /// order. Values 2, 4, 5 and 7 mirror; the rest rotate.
    fun orientOps(exif: Int): List<OrientOp> = when (exif) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> listOf(OrientOp.FlipHorizontal)
        ExifInterface.ORIENTATION_ROTATE_180 -> listOf(OrientOp.Rotate180)
        // Flip-vertical is handled as a 180° rotation followed by a horizontal mirror. Ops apply
        // in list order.
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> listOf(OrientOp.Rotate180, OrientOp.FlipHorizontal)
        ExifInterface.ORIENTATION_TRANSPOSE -> listOf(OrientOp.Rotate90, OrientOp.FlipHorizontal)
        ExifInterface.ORIENTATION_ROTATE_90 -> listOf(OrientOp.Rotate90)
        ExifInterface.ORIENTATION_TRANSVERSE -> listOf(OrientOp.Rotate270, OrientOp.FlipHorizontal)
        ExifInterface.ORIENTATION_ROTATE_270 -> listOf(OrientOp.Rotate270)
        else -> emptyList()
    }

    private fun requireView(view: AvatarView) {
        require(view.imageWidth > 0 && view.imageHeight > 0) { "picture" }
        require(
            view.viewportWidth > 0f &&
                view.viewportHeight > 0f &&
                view.circle > 0f,
        ) { "viewport" }
    }

    /// Non-finite values become 0; the bounds may come in either order.
    private fun coerceRange(value: Float, a: Float, b: Float): Float {
        val finite = if (kotlin.math.abs(value) <= Float.MAX_VALUE) value else 0f
        // coerceIn throws when its minimum exceeds its maximum. Sorting the bounds keeps a
        // float-rounding inversion from throwing.
        return finite.coerceIn(minOf(a, b), maxOf(a, b))
    }
}
