/*
 * Loads the third-party licence notices bundled in the app's "licenses" asset folder and shows
 * each one as a card. LicencesRoute reads the assets once per context through
 * loadBundledThirdPartyNotices, which passes the file names and a reader to loadThirdPartyNotices.
 * That function filters, orders and titles the files and strips their Markdown. LicencesScreen
 * only renders the list, pulling an attribution line out of the OpenStreetMap notice to show under
 * the heading.
 */
package om.tikram.app.feature.roles

import android.content.res.AssetManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2

fun loadBundledThirdPartyNotices(assets: AssetManager): List<ThirdPartyNotice> {
    // If list returns null, orEmpty gives an empty list, so the screen shows no notices.
    val fileNames = assets.list("licenses")?.toList().orEmpty()
    return loadThirdPartyNotices(fileNames) { fileName ->
        assets.open("licenses/$fileName")
            .bufferedReader()
            .use { reader -> reader.readText() }
    }
}

/**
 * The reader is passed in so the filtering and ordering can run without an AssetManager. It is
 * called once for each kept file, in sorted order; README.md is dropped and only .txt or .md names
 * pass, matched case-insensitively. For example, ["b.txt", "OPENSTREETMAP-DATA.md", "a.md"] sorts
 * to OPENSTREETMAP-DATA.md, a.md, b.txt, because false sorts before true.
 */
fun loadThirdPartyNotices(
    fileNames: List<String>,
    read: (String) -> String,
): List<ThirdPartyNotice> =
    fileNames
        .filterNot { fileName -> fileName == "README.md" }
        .filter { fileName ->
            fileName.endsWith(".txt", ignoreCase = true) ||
                fileName.endsWith(".md", ignoreCase = true)
        }
        // The OpenStreetMap notice comes first, the rest alphabetically.
        .sortedWith(
            compareBy<String> { fileName -> fileName != "OPENSTREETMAP-DATA.md" }
                .thenBy { it },
        )
        .map { fileName ->
            val raw = read(fileName)
            // The title comes from the first non-blank line of the raw text, so "# Apache License"
            // gives "Apache License". A blank result falls back to the name without its extension,
            // so "okhttp.txt" gives "okhttp".
            val title = raw.lineSequence()
                .firstOrNull { it.isNotBlank() }
                ?.trim()
                ?.removePrefix("#")
                ?.trim()
                .orEmpty()
                .ifBlank { fileName.substringBeforeLast('.') }

            // The title is taken from the raw text, but the body is the flattened text.
            ThirdPartyNotice(fileName = fileName, title = title, body = raw.readableNoticeText())
        }

private fun String.readableNoticeText(): String =
    lineSequence().joinToString(separator = "\n") { line ->
        val headingStripped = if (line.trimStart().startsWith("#")) {
            // Every leading '#' on a heading line is removed, along with the spaces after it.
            // Other lines keep their indentation.
            line.trimStart().trimStart('#').trimStart()
        } else {
            line
        }
        val linksExpanded = headingStripped.replace(Regex("""\[([^]]+)]\((https?://[^)]+)\)""")) { match ->
            "${match.groupValues[1]} (${match.groupValues[2]})"
        }
        // Bold and inline-code markers are dropped, keeping the text inside them.
        val boldRemoved = linksExpanded.replace(Regex("""\*\*([^*]+)\*\*"""), "$1")
        boldRemoved.replace(Regex("""`([^`]+)`"""), "$1")
    }

@Composable
fun LicencesRoute(onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the asset files are read again only when the context changes.
    val notices = remember(context) {
        loadBundledThirdPartyNotices(context.applicationContext.assets)
    }
    LicencesScreen(notices = notices, onBack = onBack)
}

@Composable
fun LicencesScreen(
    notices: List<ThirdPartyNotice>,
    onBack: () -> Unit,
) {
    val colors = LocalTikramColors.current
    val osmCredit = notices
        .firstOrNull { it.fileName == "OPENSTREETMAP-DATA.md" }
        ?.body
        ?.lineSequence()
        ?.firstOrNull { it.startsWith("Attribution shown in the app:") }
        ?.substringAfter(": ")
    TikramScreen {
        Column(modifier = Modifier.fillMaxSize()) {
            TikramAppBar(
                title = stringResource(R.string.rn_licences_title),
                onBack = onBack,
            )
            ScreenContent(
                spacing = 4.dp,
                horizontalPadding = 16.dp,
                verticalPadding = 24.dp,
                itemSpacing = 12.dp,
            ) {
                TikramText(
                    stringResource(R.string.rn_licences_heading),
                    TikramType.headlineSmall,
                    Modifier.testTag("licences-heading"),
                    color = colors.ink,
                )
                if (!osmCredit.isNullOrBlank()) {
                    TikramText(
                        osmCredit,
                        TikramType.bodyLarge,
                        Modifier.testTag("licences-osm-credit"),
                        color = colors.ink2,
                    )
                }
                // The test tags include each file name, so every card and body can be found on its
                // own.
                notices.forEach { notice ->
                    TikramCard(modifier = Modifier.testTag("licence-notice-${notice.fileName}")) {
                        TikramText(notice.title, TikramType.titleMedium, color = colors.ink)
                        Spacer(modifier = Modifier.height(8.dp))
                        TikramText(
                            notice.body,
                            TikramType.bodyMedium,
                            Modifier.testTag("licence-body-${notice.fileName}"),
                            color = colors.ink2,
                        )
                    }
                }
            }
        }
    }
}
