/*
 * Names who a live work decision targets; decide picks Customer or Pro from contextKind.
 */
package om.tikram.app.events

enum class Audience { Customer, Pro }
