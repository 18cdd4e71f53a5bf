package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.update.VersionNotice
import om.tikram.app.update.stricterVersion

/**
 * Client-version gate metadata reported by the server. `null` fields mean the server gave no value.
 */
data class ClientMeta(
    /** The oldest supported client version (`min_version`). */
    val minVersion: Int? = null,
    /** The newest client version on offer (`latest_version`). */
    val latestVersion: Int? = null,
    /** Where to send the user to update (`update_url`). */
    val updateUrl: String? = null,
    /** Optional message (`message`) shown with the notice. */
    val message: String? = null,
    /**
     * The gate values as read from response headers; the notice takes the stricter of the body and
     * header values.
     */
    val minHeader: Int? = null,
    val latestHeader: Int? = null,
) {
    /** Resolves to the effective notice: stricter min/latest, plus url and a non-blank message. */
    fun notice(): VersionNotice = VersionNotice(
        minVersion = stricterVersion(minVersion, minHeader),
        latestVersion = stricterVersion(latestVersion, latestHeader),
        updateUrl = updateUrl,
        message = message?.takeIf { it.isNotBlank() },
    )

    /**
     * Each field is read inside its own runCatching, so a field that fails to read becomes null on
     * its own and the other fields are still kept. The header values are stored as given and only
     * combined with the body values in notice(), where the stricter of each pair wins.
     */
    companion object {
        /**
         * Reads the gate fields from a CMF [obj]; a field that can't be read becomes null.
         * [minHeader]/[latestHeader] are the gate values taken from the response headers.
         */
        fun fromCmf(obj: CmfObject, minHeader: Int? = null, latestHeader: Int? = null): ClientMeta = ClientMeta(
            minVersion = runCatching { obj.int_("min_version") }.getOrNull(),
            latestVersion = runCatching { obj.int_("latest_version") }.getOrNull(),
            updateUrl = runCatching { obj.string("update_url") }.getOrNull(),
            message = runCatching { obj.string("message") }.getOrNull(),
            minHeader = minHeader,
            latestHeader = latestHeader,
        )
    }
}
