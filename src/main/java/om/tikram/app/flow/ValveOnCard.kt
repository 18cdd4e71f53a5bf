/*
 * Three plain values, None, Server and Local, carrying no data.
 */
package om.tikram.app.flow

enum class ValveOnCard { None, Server, Local }
