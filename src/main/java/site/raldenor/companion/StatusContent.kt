/*
 * Lays out the status screen's centre column: ring, status line and caption, separated by fixed
 * spacers. The caller picks the presence, the reduced-motion flag and both string resources. The
 * caption is chosen here from the paused and sharing states, so changing either state recomposes
 * only the caption's choice.
 */
package site.raldenor.companion

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import site.raldenor.companion.ui.RaldenorColors
import site.raldenor.companion.ui.RaldenorType
import site.raldenor.companion.ui.Presence
import site.raldenor.companion.ui.PresenceRing

/**
 * The status screen's main content: the presence ring, the status text (a polite live
 * region so screen readers announce changes), and a caption that depends on whether
 * the companion is paused, sharing, or neither.
 */
@Composable
internal fun ColumnScope.StatusContent(
    presence: Presence,
    reduced: Boolean,
    @StringRes ringRes: Int,
    @StringRes statusRes: Int,
    paused: MutableState<Boolean>,
    sharing: MutableState<Boolean>,
) {
    Spacer(Modifier.height(24.dp))
    // Modifier.align is only available through the ColumnScope receiver, which is why this
    // function is an extension. It centres the ring whatever alignment the parent column uses.
    PresenceRing(
        presence = presence,
        reduceMotion = reduced,
        contentDescription = stringResource(ringRes),
        modifier = Modifier.align(Alignment.CenterHorizontally),
    )
    Spacer(Modifier.height(32.dp))
    // When statusRes changes, the text is replaced. Because the node is a polite live region, a
    // screen reader announces the new text after its current speech instead of interrupting it.
    Text(
        text = stringResource(statusRes),
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = RaldenorColors.ink,
        textAlign = TextAlign.Center,
        style = RaldenorType.display,
    )
    Spacer(Modifier.height(16.dp))
    // The branches are checked in order, so paused wins. For example, paused=true with
    // sharing=true shows the paused caption. The plain caption appears only when both are false.
    val captionRes = when {
        paused.value -> R.string.status_paused_caption
        sharing.value -> R.string.status_sharing_caption
        else -> R.string.status_caption
    }
    Text(
        text = stringResource(captionRes),
        modifier = Modifier.fillMaxWidth(),
        color = RaldenorColors.ink,
        textAlign = TextAlign.Center,
        style = RaldenorType.caption,
    )
}
