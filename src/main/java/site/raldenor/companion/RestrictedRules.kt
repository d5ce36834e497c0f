/*
 * Decides whether Android's restricted settings are likely to block the helper switch, and which
 * of the three restricted-settings steps the helper-off screen shows.
 */
package site.raldenor.companion

/** Whether restricted settings likely apply to this install. */
object RestrictedRules {
    // Installers that are the system's own package installer rather than an app store.
    private val PACKAGE_INSTALLERS = setOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
    )

    /**
     * True from API 33 when the app was not installed by an app store: the installer is unknown
     * (null) or a system package installer.
     */
    fun likelyRestricted(sdkInt: Int, installer: String?): Boolean =
        sdkInt >= 33 && (installer == null || installer in PACKAGE_INSTALLERS)
}

/** The current step (1 to 3) of the restricted-settings flow. */
object RestrictedSteps {
    /**
     * Step 1 until the switch was tapped, then 2 until App info was tapped, then 3. [allowed] true
     * means restricted settings are already allowed, so 3; false keeps step 2 once the switch was
     * tapped.
     */
    fun current(switchTapped: Boolean, appInfoTapped: Boolean, allowed: Boolean?): Int = when {
        allowed == true -> 3
        !switchTapped -> 1
        allowed == false || !appInfoTapped -> 2
        else -> 3
    }
}
