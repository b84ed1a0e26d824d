package conversion

/** A price in micros as whole currency units: 1_990_000 gives 1.99. */
val Long.toUnits: Double get() = this / 1_000_000.0
