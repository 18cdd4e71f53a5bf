/*
 * Stand-in for the app's server (not the real one): the calls the stand-in server serves, each
 * under the path and in the body shapes the live client's service and parsers use, answered from
 * the state in StandInAccounts and StandInPinResets. Any other call is an unknown route.
 */
package om.tikram.standin

import om.tikram.app.data.cmf.CmfList
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** The served calls, on [accounts] and [resets]; the client check names [minClient] and [latestClient]. */
fun standInRoutes(accounts: StandInAccounts, resets: StandInPinResets, minClient: Int, latestClient: Int): List<Route> {
    fun Call.user() = accounts.user(bearer)
    fun CmfObject.required(name: String): String =
        string(name) ?: throw Refusal(400, "validation_error", "$name is required", field = name)
    // A page with no items, for the signed-in user.
    fun Call.noItems(): CmfObject {
        user()
        return cmfObject { putList("items", emptyList<CmfObject>()) { item -> item } }
    }

    return listOf(
        // The client-version check at launch.
        Route("GET", "meta/client") {
            cmfObject { put("min_version", minClient); put("latest_version", latestClient) }
        },

        // Sign-in.
        Route("POST", "auth/otp") { accounts.sendCode(it.body.required("phone")) },
        Route("POST", "auth/verify") {
            accounts.verify(it.body.required("phone"), it.body.required("code"), it.body.string("app") ?: "customer")
        },
        Route("POST", "auth/refresh") { accounts.refresh(it.body.required("refresh_token")) },
        Route("POST", "auth/sign-out") {
            it.user()
            accounts.signOut(it.bearer!!)
            null
        },

        // The profile.
        Route("GET", "me") { accounts.me(it.user()) },
        Route("PATCH", "me") { accounts.patchMe(it.user(), it.body) },
        Route("POST", "me/consents") {
            accounts.setConsent(it.user(), it.body.required("kind"), it.body.bool("given") ?: false, it.body.required("version"))
        },

        // This device.
        Route("POST", "devices/challenge") { accounts.challenge(it.user()) },
        Route("POST", "devices") { accounts.register(it.user(), it.body) },
        Route("POST", "devices/replacements") { accounts.requestReplacement(it.user(), it.body) },
        Route("GET", "devices/replacements/{}") { accounts.replacement(it.user(), it.params[0]) },

        // A forgotten PIN, reset step by step: the phone's code, the e-mail's, the signed completion.
        Route("POST", "pin-resets") { resets.start(it.user()) },
        Route("GET", "pin-resets/{}") { resets.get(it.user(), it.params[0]) },
        Route("POST", "pin-resets/{}/phone-code") { resets.sendCode(it.user(), it.params[0], "phone") },
        Route("POST", "pin-resets/{}/phone") { resets.verify(it.user(), it.params[0], "phone", it.body.required("code")) },
        Route("POST", "pin-resets/{}/email-code") { resets.sendCode(it.user(), it.params[0], "email") },
        Route("POST", "pin-resets/{}/email") { resets.verify(it.user(), it.params[0], "email", it.body.required("code")) },
        Route("POST", "pin-resets/{}/challenge") { resets.challenge(it.user(), it.params[0]) },
        Route("POST", "pin-resets/{}/complete") { resets.complete(it.user(), it.params[0], it.body) },
        Route("POST", "pin-resets/{}/cancel") { resets.cancel(it.user(), it.params[0]) },
        Route("POST", "pin-resets/{}/lock") { resets.lock(it.user(), it.params[0]) },
        Route("POST", "pin-resets/{}/acknowledge") { resets.acknowledge(it.user(), it.params[0]) },

        // The customer's household and its style.
        Route("GET", "households") { CmfList(accounts.households(it.user())) },
        Route("GET", "households/{}") { accounts.household(it.user(), it.params[0]) },
        Route("GET", "households/{}/preferences") { accounts.preferences(it.user(), it.params[0]) },
        Route("PUT", "households/{}/preferences") { accounts.savePreferences(it.user(), it.params[0], it.body) },
        Route("POST", "homes") { accounts.createHome(it.user(), it.header("X-Household"), it.body) },

        // The home. Requests and jobs are made by calls the stand-in does not serve, so there are none.
        Route("GET", "threads") {
            it.user()
            CmfList(emptyList())
        },
        Route("GET", "jobs") { it.noItems() },

        // What waits for this user's approval: PIN resets here are proved by e-mail, never by a
        // household owner, and a phone replacement waits on the account's own old phone, never on
        // another user, so nothing waits.
        Route("GET", "pin-reset-approvals") { it.noItems() },
        Route("GET", "devices/replacement-approvals") { it.noItems() },

        // The partner's job invitations: households invite pros through calls the stand-in does
        // not serve, so there are none.
        Route("GET", "pro/invitations") { it.noItems() },

        // The partner's listing and licences.
        Route("POST", "pro/merchants") { accounts.createMerchant(it.user(), it.body, it.header("Idempotency-Key")) },
        Route("GET", "pro/licence-statements") {
            cmfObject { putList("statements", accounts.licences(it.user())) { row -> row } }
        },
        Route("PUT", "pro/licence-statements") {
            val rows = it.body.list("statements")?.objects() ?: emptyList()
            cmfObject { putList("statements", accounts.saveLicences(it.user(), rows)) { row -> row } }
        },
    )
}
