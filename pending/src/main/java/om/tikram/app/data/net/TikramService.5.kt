package om.tikram.app.data.net

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeCreateIn
import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.model.HomePatchIn
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.Household

/**
 * Suspend calls that read, save and create household, home, history and room
 * records through the client.
 */
class TikramService(private val client: TikramClient) {

    // ── History ────────────────────────────────────────────────────────────
    /** The household's [HomeHistoryUse] opt-ins. */
    suspend fun historyUse(id: String): HomeHistoryUse =
        HomeHistory.parseUse(client.get("households/$id/history-use").obj().string("use"))

    /** Save the household's [HomeHistoryUse] opt-ins; returns the stored value. */
    suspend fun saveHistoryUse(id: String, use: HomeHistoryUse): HomeHistoryUse {
        // The opt-ins go out in the form produced by HomeHistory.wire and come back through
        // HomeHistory.parseUse.
        val body = cmfObject { put("use", HomeHistory.wire(use)) }
        // The result comes from the response's "use" field, not from the value passed in, so
        // callers see what the server stored.
        return HomeHistory.parseUse(client.put("households/$id/history-use", body).obj().string("use"))
    }

    /** Resolve the history look for one template subfolder ([category]/[leaf]). */
    suspend fun homeHistory(specId: String, category: String, leaf: String): HomeHistoryLook =
        HomeHistory.fromCmf(
            client.get(
                "job-specs/$specId/home-history",
                mapOf("category" to category, "leaf" to leaf),
            ).obj(),
            specId,
        )

    /** Posts [body] to the spec's home-history endpoint and parses the returned look. */
    suspend fun postHomeHistory(specId: String, body: CmfObject): HomeHistoryLook =
        HomeHistory.fromCmf(
            client.post("job-specs/$specId/home-history", body).obj(),
            specId,
        )

    /** Create a household named [name]. */
    suspend fun createHousehold(name: String): Household {
        val body = cmfObject { put("name", name) }
        return Household.fromCmf(client.post("households", body).obj())
    }

    /** Declare a home from a [HomeCreateIn], optionally scoped to [household]. */
    suspend fun createHome(body: HomeCreateIn, household: String? = null): Home =
        Home.fromCmf(client.post("homes", body.toCmf(), household = household).obj())

    /** Partial home update. */
    suspend fun updateHome(id: String, body: HomePatchIn, household: String? = null): Home =
        Home.fromCmf(client.patch("homes/$id", body.toCmf(), household).obj())

    /** Add a room `(kind, label)` pair; returns the created [HomeRoom]. */
    suspend fun addRoom(homeId: String, kind: String, label: String): HomeRoom {
        val body = cmfObject {
            // The body always carries a one-element "rooms" list. Each (kind, label) pair becomes
            // an object with "kind" and "label" keys.
            putList("rooms", listOf(kind to label)) { (k, l) ->
                cmfObject { put("kind", k); put("label", l) }
            }
        }

        val rows = client.post("homes/$homeId/rooms", body).list()
        // The endpoint answers with a list even for one room, so only its first row is kept. An
        // empty reply makes first() throw NoSuchElementException instead of returning null.
        return rows.objects().map { HomeRoom.fromCmf(it) }.first()
    }
}
