package om.tikram.app.feature.places

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BannerKind
import om.tikram.app.design.Banner
import om.tikram.app.design.BodyText
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.StickyActions
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * Shared map-picker chrome: back-style top bar, the map ([map]) with a fixed
 * centre pin and the edge-safe credits, then - directly under the map - the
 * hint, the [PinLookupBanner], an optional "move the pin first" banner and
 * the actions. [map] is host-supplied; the host owns the map SDK and the
 * pin's lat/lng state.
 *
 * [allowUseLocation] adds a "use current location" action before the
 * confirm button.
 */
@Composable
fun MapPickerScreen(
  title: String,
  note: String?,
  lookup: PinLookup,
  moveFirst: Boolean,
  credit: String?,
  /** Localised map-data attribution, shown as a second credit strip. */
  dataCredit: String? = null,
  onBack: () -> Unit,
  onUseLocation: () -> Unit,
  onConfirm: () -> Unit,
  allowUseLocation: Boolean = true,
  map: @Composable (Modifier) -> Unit,
) {
  val colors = LocalTikramColors.current
  TikramScreen {
    // BoxWithConstraints supplies the height the sheet under the map is capped by.
    BoxWithConstraints(Modifier.fillMaxSize()) {
      Column(Modifier.fillMaxSize()) {
        Spacer(Modifier.height(statusBarInset()))
        TikramAppBar(title = title, onBack = onBack)
        // The map canvas fills whatever the sheets leave (weight), with a
        // floor keeping it a usable picker surface if a sheet grows.
        Box(
          Modifier.weight(1f).fillMaxWidth().heightIn(min = MIN_MAP).testTag("map-area"),
          contentAlignment = Alignment.Center,
        ) {
          // Drawn first so the pin and credits layer on top of it. matchParentSize lets the map
          // fill the box without changing the box's size.
          map(Modifier.matchParentSize())
          CentrePin()
          // LTR wrapper: the attribution strips stay in their source reading
          // order in every UI language.
          if (credit != null || dataCredit != null) CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
          ) {
            // TopEnd is resolved inside the LTR provider, so the credits sit top-right in every UI
            // language.
            Column(
              Modifier.align(Alignment.TopEnd).padding(6.dp)
                .background(colors.surface.copy(alpha = 0.8f), RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp),
            ) {
              // The provider credit is kept to one ellipsised line, while the data credit may
              // wrap.
              if (credit != null) TikramText(
                credit,
                TikramType.labelSmall,
                color = colors.ink2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("map-credit"),
              )
              // Second strip: the map-data attribution.
              if (dataCredit != null) TikramText(
                dataCredit,
                TikramType.labelSmall,
                color = colors.ink2,
                modifier = Modifier.testTag("map-data-credit"),
              )
            }
          }
        }
        // Capped at 22% of the available height (800dp → 176dp) and scrolled beyond that, so a
        // long note or banner cannot squeeze the map below MIN_MAP.
        Column(
          Modifier.fillMaxWidth()
            .heightIn(max = this@BoxWithConstraints.maxHeight * 0.22f)
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 12.dp, end = 20.dp),
        ) {
          // The host note above the hint.
          if (note != null) BodyText(note, bold = true)
          // The top gap applies only when a note sits above the hint, so the sheet never opens
          // with blank space.
          BodyText(
            stringResource(R.string.map_hint),
            color = colors.ink2,
            modifier = if (note != null) Modifier.padding(top = 4.dp) else Modifier,
          )
          // The lookup result rides in the sheet directly under the hint.
          PinLookupBanner(lookup)
          if (moveFirst) Banner(stringResource(R.string.map_move_first), BannerKind.Info, Modifier.padding(top = 8.dp))
        }
        StickyActions(spacing = 16.dp) {
          // Optional "use current location" action.
          if (allowUseLocation) TonalButton(
            stringResource(R.string.ob10_use_location),
            onClick = onUseLocation,
            leadingIcon = IconName.crosshair,
          )
          // Declared last, so the confirm action follows the optional location action.
          PrimaryButton(stringResource(R.string.pl_use), onClick = onConfirm)
        }
      }
    }
  }
}

@Composable
private fun CentrePin() {
  val colors = LocalTikramColors.current
  // Read here because stringResource is composable and cannot be called inside the semantics
  // lambda.
  val label = stringResource(R.string.map_pin_cd)
  Box(
    Modifier.testTag("map-pin").semantics { contentDescription = label },
    contentAlignment = Alignment.Center,
  ) {
    // Position dot at the anchor + a PIN-sized teardrop rising above it
    // (the drop's geometric centre sits ~0.375h above its tip).
    Box(Modifier.size(6.dp).background(colors.ink, CircleShape))
    // Both pin icons are raised by 0.375 × PIN (48dp → 18dp) so the drop's tip, not its centre,
    // lands on the dot at the map's centre. The dot marks the picked point.
    TikramIcon(
      IconName.pinFilled,
      tint = colors.ember,
      size = PIN,
      modifier = Modifier.offset(y = -(PIN * 0.375f)),
    )
    // Light outline over the filled pin.
    TikramIcon(
      IconName.pin,
      tint = Color.White.copy(alpha = 0.9f),
      size = PIN,
      modifier = Modifier.offset(y = -(PIN * 0.375f)),
      strokeWidth = 1.5f,
    )
  }
}

/** Test tags for the picker chrome. */
const val MapAreaTag: String = "map-area"
/**
 * These values must stay equal to the literal tags passed to testTag above. Changing one without
 * the other breaks tests that look them up.
 */
internal const val MapCreditTag: String = "map-credit"
internal const val MapDataCreditTag: String = "map-data-credit"
internal const val MapPinTag: String = "map-pin"

private val PIN = 48.dp
/**
 * This is the floor applied through heightIn. The map's weighted share of the height never drops
 * below 160dp.
 */
private val MIN_MAP = 160.dp
