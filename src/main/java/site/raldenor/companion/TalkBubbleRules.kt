package site.raldenor.companion

/**
 * Pure visibility rule for [TalkBubble]: the bubble appears only while the
 * service is connected and our own app is NOT in front.
 */
internal object TalkBubbleRules {

    /**
     * @param serviceConnected the service is connected.
     * @param appInFront our own app is in foreground (prevents the bubble
     *   from showing on top of the app).
     */
    fun shouldShow(serviceConnected: Boolean, appInFront: Boolean): Boolean =
        serviceConnected && !appInFront
}
