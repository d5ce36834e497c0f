package site.raldenor.companion

/**
 * Whether a helper-state read may CLEAR the stored enrollment. After the
 * user returns from settings, only a helper that was awaited to turn off
 * and now reads off counts; otherwise any off state clears.
 */
fun mayClearEnrollment(helperEnabled: Boolean, awaitingHelperOff: Boolean, returnedFromSettings: Boolean): Boolean =
    if (returnedFromSettings) {
        // Back from settings → only an awaited turn-off clears.
        awaitingHelperOff && !helperEnabled
    } else {
        // Any other read → any off clears.
        !helperEnabled
    }
