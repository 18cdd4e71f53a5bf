/*
 * Three server-wait states: None, Waiting, or Background, with no data attached.
 */
package om.tikram.app.feature.ask

enum class ServerWait { None, Waiting, Background }
