/*
 * Wraps a read scope in a plain class, so equality is by reference.
 */
package om.tikram.app.flow

internal class ProAcceptReadToken(val scope: ProAcceptReadScope)
