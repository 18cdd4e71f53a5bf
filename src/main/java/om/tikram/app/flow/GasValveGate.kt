package om.tikram.app.flow

/** Gate state for the gas valve: asking or unsafe. */
enum class GasValveGate { Asking, Unsafe }
