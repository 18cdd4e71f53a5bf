package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The body every text button shares: a fully rounded surface holding a leading icon (a spinner
 * while [loading]), the label and an optional smaller [supporting] line under it.
 *
 * A disabled button with [onDisabledClick] still answers a tap, with that hint instead of
 * [onClick]; while loading it takes no tap at all.
 */
@Composable
private fun ButtonSurface(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    icon: IconName?,
    container: Color,
    content: Color,
    border: Color?,
    fullWidth: Boolean,
    maxLines: Int,
    minHeight: Dp = TikramSizes.touchPrimary,
    supporting: String? = null,
    onDisabledClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(TikramShapes.full)
    val tap = when {
        loading -> null
        enabled -> onClick
        else -> onDisabledClick
    }
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = minHeight)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(shape)
            .background(container, shape)
            .then(if (border != null) Modifier.border(1.5.dp, border, shape) else Modifier)
            .clickable(enabled = tap != null, role = Role.Button) { tap?.invoke() }
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = content, strokeWidth = 2.dp)
        } else if (icon != null) {
            TikramIcon(icon, content, 20.dp)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            TikramText(
                label,
                TikramType.button,
                color = content,
                textAlign = TextAlign.Center,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
            )
            if (supporting != null) {
                TikramText(supporting, TikramType.bodySmall, color = content, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * The filled call to action. [label], [leadingIcon], [iconName] and [iconStart] are the names
 * some screens use for [text] and [icon]. [needHintLabel], when given, answers a tap on the
 * disabled button (the hint of what is still needed).
 */
@Composable
fun PrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: IconName? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    maxLines: Int = 2,
    fullWidth: Boolean = false,
    label: String = text,
    leadingIcon: IconName? = icon,
    iconName: IconName? = leadingIcon,
    iconStart: IconName? = iconName,
    needHintLabel: (() -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    ButtonSurface(
        label, onClick, modifier, enabled, loading, iconStart,
        container = c.primary,
        content = c.onPrimary,
        border = null,
        fullWidth = fullWidth,
        maxLines = maxLines,
        onDisabledClick = needHintLabel,
    )
}

/**
 * The quiet text button: no fill, the label in [color] ([ink] and [tint] are other names for
 * it). [compact] trims it to the minimum touch height; [singleLine] keeps the label on one line.
 */
@Composable
fun GhostButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: IconName? = null,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    color: Color = LocalTikramColors.current.primary,
    maxLines: Int = 2,
    compact: Boolean = false,
    label: String = text,
    leadingIcon: IconName? = icon,
    ink: Color = color,
    tint: Color = ink,
    singleLine: Boolean = false,
) {
    ButtonSurface(
        label, onClick, modifier, enabled, false, leadingIcon,
        container = Color.Transparent,
        content = tint,
        border = null,
        fullWidth = fullWidth,
        maxLines = if (singleLine) 1 else maxLines,
        minHeight = if (compact) TikramSizes.touchMin else TikramSizes.touchPrimary,
    )
}

/**
 * The tonal button on `primaryContainer`. [supporting], [supportingText] and [secondary] name
 * the same smaller line under the label.
 */
@Composable
fun TonalButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: IconName? = null,
    enabled: Boolean = true,
    maxLines: Int = 2,
    label: String = text,
    leadingIcon: IconName? = icon,
    supporting: String? = null,
    supportingText: String? = supporting,
    secondary: String? = supportingText,
) {
    val c = LocalTikramColors.current
    ButtonSurface(
        label, onClick, modifier, enabled, false, leadingIcon,
        container = c.primaryContainer,
        content = c.onPrimaryContainer,
        border = null,
        fullWidth = false,
        maxLines = maxLines,
        supporting = secondary,
    )
}

/** The outlined button: no fill, a hairline border. */
@Composable
fun OutlineButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconName: IconName? = null,
    enabled: Boolean = true,
    label: String = text,
) {
    val c = LocalTikramColors.current
    ButtonSurface(
        label, onClick, modifier, enabled, false, iconName,
        container = Color.Transparent,
        content = c.ink,
        border = c.line2,
        fullWidth = false,
        maxLines = 2,
    )
}

/** The warning-coloured call to action, for steps that lock or cannot be undone. */
@Composable
fun EmberButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: IconName? = IconName.lock,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val c = LocalTikramColors.current
    ButtonSurface(
        text, onClick, modifier, enabled, loading, icon,
        container = c.ember,
        content = c.onTertiary,
        border = null,
        fullWidth = true,
        maxLines = 2,
    )
}

/**
 * A round icon-only button at the minimum touch size, read out as [contentDescription].
 * [name] is another name for [icon]; [showDot] / [dot] put an unread dot on its corner.
 */
@Composable
fun IconButton(
    icon: IconName? = null,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalTikramColors.current.ink,
    size: Dp = TikramSizes.icon,
    enabled: Boolean = true,
    name: IconName? = icon,
    showDot: Boolean = false,
    dot: Boolean = showDot,
) {
    val c = LocalTikramColors.current
    Box(
        modifier = modifier
            .size(TikramSizes.touchMin)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        if (name != null) TikramIcon(name, tint, size, Modifier.alpha(if (enabled) 1f else 0.5f))
        if (dot) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(8.dp)
                    .background(c.ember, CircleShape),
            )
        }
    }
}

/** An underlined inline action in the primary colour. */
@Composable
fun LinkText(text: String, onClick: () -> Unit) {
    val c = LocalTikramColors.current
    TikramText(
        text,
        TikramType.labelLarge,
        Modifier
            .heightIn(min = TikramSizes.touchMin)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        color = c.primary,
        textStyle = TextStyle(textDecoration = TextDecoration.Underline),
    )
}
