/*
 * Validation helpers for parsed and outgoing fields. Each one returns its receiver unchanged or
 * throws, so calls can be chained.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfSchemaException

/**
 * Accepts only the hyphenated 8-4-4-4-12 hex form, in either letter case, anchored at both ends.
 */
private val UUID_TEXT = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

internal fun String.requireUuid(field: String): String {
    require(UUID_TEXT.matches(this)) { "$field must be a UUID" }
    return this
}

internal fun Long.positiveIntRange(field: String): Long {
    // Accepts 1 through Int.MAX_VALUE, so both 0 and 2147483648 throw.
    if (this !in 1..Int.MAX_VALUE.toLong()) throw CmfSchemaException("field '$field' must be a positive supported integer")
    return this
}

internal fun Long.nonNegative(field: String): Long {
    if (this < 0) throw CmfSchemaException("field '$field' must not be negative")
    return this
}

internal fun String.requiredText(field: String): String {
    if (isBlank()) throw CmfSchemaException("field '$field' must not be blank")
    return this
}

/**
 * Fails through require with IllegalArgumentException, unlike the schema helpers. Both revision
 * and version must fit in 1..Int.MAX_VALUE.
 */
internal fun validateAttempt(clientRequestId: String, revision: Long, version: Long) {
    clientRequestId.requireUuid("client_request_id")
    require(revision in 1..Int.MAX_VALUE.toLong()) { "expected_wait_revision must be positive and supported" }
    require(version in 1..Int.MAX_VALUE.toLong()) { "expected_job_spec_version must be positive and supported" }
}
