/*
 * Recursively deletes each given file or directory tree, ignoring whether deletion succeeded.
 */
@file:JvmName("VoiceStoreKt")

package om.tikram.app.voice

import java.io.File

fun deleteRetiredVoiceFiles(paths: List<File>) {
    paths.forEach { it.deleteRecursively() }
}
