package site.raldenor.companion

/** One location sample. [accuracy] is null if unknown. */
data class Fix(val lat: Double, val lon: Double, val accuracy: Float?)
