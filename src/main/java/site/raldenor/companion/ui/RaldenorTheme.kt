/*
 * Defines the app's Compose theme and its shared branded widgets. RaldenorTheme reads the system
 * dark setting and stores it in RaldenorColors.dark. Only after that does it read RaldenorColors and
 * RaldenorType to build the Material color scheme and typography, then it wraps the content in a
 * full-size Surface. The buttons share one corner shape and, except DangerButton, a default
 * full-width 60dp modifier. PresenceRing draws a track and an arc for a Presence value, and the
 * ring breathes only when ready and motion is allowed.
 */
package site.raldenor.companion.ui

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import site.raldenor.companion.R

/** The display face — Newsreader. */
val raldenorDisplayFont = FontFamily(
    Font(R.font.newsreader_regular, FontWeight.Normal),
    Font(R.font.newsreader_medium, FontWeight.Medium),
    Font(R.font.newsreader_semibold, FontWeight.SemiBold),
)

/** The interface face — Figtree. */
val raldenorBodyFont = FontFamily(
    Font(R.font.figtree_regular, FontWeight.Normal),
    Font(R.font.figtree_medium, FontWeight.Medium),
    Font(R.font.figtree_semibold, FontWeight.SemiBold),
    Font(R.font.figtree_bold, FontWeight.Bold),
)

/** The Vazirmatn face. */
val raldenorFont = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
)

/**
 * Corner shape shared by all four button styles, so they keep the same 16dp rounding.
 */
private val buttonShape = RoundedCornerShape(16.dp)

/**
 * Default modifier for PrimaryButton, OutlineButton and QuietButton. A caller who passes its own
 * modifier replaces both the full width and the 60dp height.
 */
private val buttonModifier = Modifier.fillMaxWidth().height(60.dp)

@Composable
fun RaldenorTheme(content: @Composable () -> Unit) {
    // The single decision point for dark mode: the palette follows the system setting.
    val dark = isSystemInDarkTheme()
    // The remember key makes this assignment run on first composition and again only when dark
    // changes, not on every recomposition. It sits before the scheme is built, so every
    // RaldenorColors read below happens after the flag is stored.
    remember(dark) { RaldenorColors.dark = dark }

    // Both branches pass the same arguments. Only the base differs, so any role not listed here,
    // such as surfaceVariant, takes Material's light or dark default.
    val scheme =
        if (dark) {
            darkColorScheme(
                primary = RaldenorColors.primary,
                onPrimary = RaldenorColors.onPrimary,
                secondary = RaldenorColors.moss,
                tertiary = RaldenorColors.saffron,
                background = RaldenorColors.seaGlass,
                onBackground = RaldenorColors.ink,
                surface = RaldenorColors.seaGlass,
                onSurface = RaldenorColors.ink,
                error = RaldenorColors.clay,
                onError = RaldenorColors.onDanger,
                outline = RaldenorColors.mist,
            )
        } else {
            lightColorScheme(
                primary = RaldenorColors.primary,
                onPrimary = RaldenorColors.onPrimary,
                secondary = RaldenorColors.moss,
                tertiary = RaldenorColors.saffron,
                background = RaldenorColors.seaGlass,
                onBackground = RaldenorColors.ink,
                surface = RaldenorColors.seaGlass,
                onSurface = RaldenorColors.ink,
                error = RaldenorColors.clay,
                onError = RaldenorColors.onDanger,
                outline = RaldenorColors.mist,
            )
        }
    // This is read from the enclosing composition, which outside any theme is Material's default
    // Typography. Roles not replaced by the copy below keep those defaults.
    val base = MaterialTheme.typography
    // Material sets the default text style to bodyLarge, so a Text with no explicit style renders
    // in RaldenorType.body.
    MaterialTheme(
        colorScheme = scheme,
        typography =
            base.copy(
                headlineLarge = RaldenorType.display,
                bodyLarge = RaldenorType.body,
                bodyMedium = RaldenorType.caption,
                labelLarge = RaldenorType.button,
            ),
    ) {
        // The Surface paints seaGlass directly rather than reading it from the scheme. Because
        // seaGlass is also the scheme's background, the Surface's default content color resolves
        // to onBackground, which is ink.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = RaldenorColors.seaGlass,
        ) { content() }
    }
}

@Composable
fun BrandIllustration(
    @DrawableRes resId: Int,
    modifier: Modifier = Modifier,
) {
    // A null content description keeps this decorative image out of accessibility. The box is
    // fixed at 4:3, and Fit letterboxes a drawable of any other ratio inside it before the 18dp
    // corners are clipped.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier =
            modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(18.dp)),
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun BrandLockup(modifier: Modifier = Modifier) {
    // Height is fixed at 44dp while width comes from the caller or the drawable. CenterStart
    // follows layout direction, so the lockup sits at the right edge in right-to-left layouts.
    // Screen readers announce it by the app name.
    Image(
        painter = painterResource(R.drawable.brand_lockup),
        contentDescription = stringResource(R.string.app_name),
        modifier = modifier.height(44.dp),
        alignment = Alignment.CenterStart,
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = buttonModifier,
) {
    // When enabled is false, the button switches to a mist container with ink text instead of
    // Material's default disabled colors.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        shape = buttonShape,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = RaldenorColors.primary,
                contentColor = RaldenorColors.onPrimary,
                disabledContainerColor = RaldenorColors.mist,
                disabledContentColor = RaldenorColors.ink,
            ),
    ) { Text(text, style = RaldenorType.button) }
}

@Composable
fun OutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = buttonModifier,
) {
    // Always enabled, with no enabled parameter. The 2dp ink border and ink text give it its only
    // emphasis.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = buttonShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = RaldenorColors.ink),
        border = BorderStroke(2.dp, RaldenorColors.ink),
    ) { Text(text, style = RaldenorType.button) }
}

/** Quiet text button for a de-emphasized action. */
@Composable
fun QuietButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = buttonModifier,
) {
    // No container or border is drawn, so only the ink text and the shared shape's ripple bounds
    // show.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        shape = buttonShape,
        colors = ButtonDefaults.textButtonColors(contentColor = RaldenorColors.ink),
    ) { Text(text, style = RaldenorType.button) }
}

/** A red button for destructive actions. */
@Composable
fun DangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.height(60.dp),
) {
    // The default modifier sets only the height, so unlike the other buttons this one wraps its
    // text width unless the caller passes a width.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = buttonShape,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = RaldenorColors.clay,
                contentColor = RaldenorColors.onDanger,
            ),
    ) { Text(text, style = RaldenorType.button) }
}

/**
 * Presence ring: a full mist track behind an arc — ink while connecting,
 * saffron once ready — which breathes gently while ready unless reduce-motion
 * is on.
 */
@Composable
fun PresenceRing(
    presence: Presence,
    reduceMotion: Boolean,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // Breathing needs both conditions. CONNECTING, RECONNECTING, OFF, or READY with reduce-motion
    // on all draw at scale 1.
    val breathing = presence == Presence.READY && !reduceMotion
    // Each leg takes 2800ms and Reverse plays it back, so one full cycle from 0.96 to 1.04 and
    // back lasts 5.6s.
    val spec: InfiniteRepeatableSpec<Float> = infiniteRepeatable(tween(2800, easing = FastOutSlowInEasing), RepeatMode.Reverse)
    // The transition is remembered and runs in every state. When breathing is false, its value is
    // simply ignored at the next step.
    val breath by
        rememberInfiniteTransition(label = "presence").animateFloat(
            initialValue = 0.96f,
            targetValue = 1.04f,
            animationSpec = spec,
            label = "breath",
        )
    val scale = if (breathing) breath else 1f
    Box(
        modifier =
            modifier.size(220.dp).semantics {
                this.contentDescription = contentDescription
            },
    ) {
        Canvas(
            modifier =
                Modifier.matchParentSize().graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                },
        ) {
            val strokePx = 10.dp.toPx()
            // A stroke is centered on its path, so the radius is inset by half the stroke to keep
            // the outer edge inside the canvas. At density 2, a 440px box and a 20px stroke give a
            // radius of 210px, with the outer edge at 220px.
            val radius = size.minDimension / 2f - strokePx / 2f
            // Top-left corner of the square that bounds the circle, which drawArc needs along with
            // arcSize.
            val arcBox = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(2f * radius, 2f * radius)
            // The mist track is drawn in every state, so OFF still shows a plain ring.
            drawCircle(color = RaldenorColors.mist, radius = radius, style = Stroke(strokePx))
            when (presence) {
                // The arc sweeps a full 360 degrees from twelve o'clock and covers the whole
                // track. The aura is then filled at 72% of the radius, which is 151.2px in the
                // example above.
                Presence.READY -> {
                    drawArc(
                        color = RaldenorColors.saffron,
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = arcBox,
                        size = arcSize,
                        style = Stroke(strokePx),
                    )
                    // Soft aura inside the ring.
                    drawCircle(
                        color = RaldenorColors.moss.copy(alpha = 0.12f),
                        radius = radius * 0.72f,
                    )
                }
                // Both states draw the same full ink ring with round caps. They are not animated,
                // because breathing is false for them.
                Presence.CONNECTING, Presence.RECONNECTING ->
                    drawArc(
                        color = RaldenorColors.ink,
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = arcBox,
                        size = arcSize,
                        style = Stroke(strokePx, cap = StrokeCap.Round),
                    )
                // Nothing is added here, leaving only the mist track.
                Presence.OFF -> Unit
            }
        }
    }
}
