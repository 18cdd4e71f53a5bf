/*
 * Maps household counts, addresses and enum choices to display strings or string resource ids, and
 * hands text to the clipboard, WhatsApp or SMS. The two count labels are composable because they
 * read resources through stringResource. The other mappers return ids for the caller to resolve.
 * The WhatsApp and SMS helpers return whatever ExternalLaunch.start reports, so callers can react
 * when no app was started.
 */
package om.tikram.app.flow

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.Home
import om.tikram.app.design.bidiIsolate

@Composable
internal fun peopleLabel(count: Int): String? = when {
  // Zero or negative counts give null so the caller can hide the label, and a count of one uses
  // the singular string without a number; every result is passed through bidiIsolate.
  count <= 0 -> null
  count == 1 -> bidiIsolate(stringResource(R.string.hh_people_one))
  else       -> bidiIsolate(stringResource(R.string.hh_people, count))
}

@Composable
internal fun homesLabel(count: Int): String? = when {
  // Follows the same null, singular and plural rule as peopleLabel.
  count <= 0 -> null
  count == 1 -> bidiIsolate(stringResource(R.string.hh_homes_one))
  else       -> bidiIsolate(stringResource(R.string.hh_homes, count))
}

// Composes the "label · area · wilayat" address line. Null when all three are blank.
internal fun addressOf(home: Home?): String? {
  if (home == null) return null
  // Null fields are dropped first, then fields that are empty after trimming, e.g. label " Villa
  // ", area null, wilayat "Seeb" gives "Villa · Seeb".
  val parts = listOfNotNull(home.label, home.area, home.wilayat)
    .map(String::trim)
    .filter(String::isNotEmpty)
  // An empty parts list joins to "", which ifBlank turns into null.
  return parts.joinToString(" · ").ifBlank { null }
}

// Display label for a chosen role.
internal fun roleTitle(role: JoinRole): Int = when (role) {
  JoinRole.Family    -> R.string.hh_role_family
  JoinRole.Housemaid -> R.string.hh_role_maid
  JoinRole.Driver    -> R.string.hh_role_driver
  JoinRole.Guard     -> R.string.hh_role_guard
  JoinRole.Custom    -> R.string.hh_role_custom
}

// The role badge for a member row, from its role and staff kind.
fun roleRes(role: String?, staffKind: String?): Int = when {
  // Role is checked before staffKind, so "owner" or "member" wins whatever the staff kind; any
  // other mix, including both null, falls to the custom badge.
  role == "owner"                 -> R.string.hh_role_owner
  role == "member"               -> R.string.hh_role_family
  staffKind == "housemaid"       -> R.string.hh_role_maid
  staffKind == "driver"          -> R.string.hh_role_driver
  staffKind == "guard"           -> R.string.hh_role_guard
  else                           -> R.string.hh_role_custom
}

internal fun canRes(line: CanLine): Int = when (line) {
  CanLine.Owner   -> R.string.hh_can_owner
  CanLine.Family  -> R.string.hh_can_family
  CanLine.Maid    -> R.string.hh_can_maid
  CanLine.Gate    -> R.string.hh_can_gate
  CanLine.Limited -> R.string.hh_can_limited
}

internal fun permTitle(perm: HouseholdPerm): Int = when (perm) {
  HouseholdPerm.Report      -> R.string.hh_perm_report
  HouseholdPerm.ReportsWait -> R.string.hh_perm_wait
  HouseholdPerm.SeeArrivals -> R.string.hh_perm_see
  HouseholdPerm.OpenDoor    -> R.string.hh_perm_door
  HouseholdPerm.SeePrices   -> R.string.hh_perm_prices
  HouseholdPerm.Pay         -> R.string.hh_perm_pay
  HouseholdPerm.Approve     -> R.string.hh_perm_approve
  HouseholdPerm.Invite      -> R.string.hh_perm_invite
}

/**
 * Only Report, ReportsWait and SeeArrivals have a subtitle; every other permission returns null.
 */
internal fun permSub(perm: HouseholdPerm): Int? = when (perm) {
  HouseholdPerm.Report      -> R.string.hh_perm_report_sub
  HouseholdPerm.ReportsWait -> R.string.hh_perm_wait_sub
  HouseholdPerm.SeeArrivals -> R.string.hh_perm_see_sub
  else                      -> null
}

// The caption for a locked permission row. Null when nothing is fixed.
internal fun lockCaption(lock: PermLock): Int? = when (lock) {
  PermLock.AlwaysStaff -> R.string.hh_lock_always
  PermLock.NeverStaff  -> R.string.hh_lock_never
  PermLock.None        -> null
}

internal fun copyLink(context: Context, text: String) {
  val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  clipboard.setPrimaryClip(ClipData.newPlainText("link", text))
}

// Shares the text in WhatsApp, with a standard chooser as the fallback.
internal fun openWhatsApp(context: Context, text: String): Boolean {
  val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
  // Intent(send) is a copy, so pinning it to WhatsApp leaves send unpinned for the chooser
  // fallback, which has no title.
  if (ExternalLaunch.start(context, Intent(send).setPackage("com.whatsapp"))) return true
  return ExternalLaunch.start(context, Intent.createChooser(send, null))
}

internal fun openSms(context: Context, phone: String, text: String): Boolean {
  // Keeps only digits and '+', e.g. "+968 9123-4567" becomes "+96891234567".
  val number = phone.filter { it.isDigit() || it == '+' }
  // When no digits or '+' remain, returns false without trying to launch anything.
  if (number.isEmpty()) return false
  return ExternalLaunch.start(
    context,
    Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).putExtra("sms_body", text),
  )
}
