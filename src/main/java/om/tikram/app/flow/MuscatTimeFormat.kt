/*
 * Singleton function object that formats an ISO timestamp string by delegating to muscatTime.
 */
package om.tikram.app.flow

internal object MuscatTimeFormat : (String) -> String {
    override fun invoke(iso: String): String = muscatTime(iso)
}
