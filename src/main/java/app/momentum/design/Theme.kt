/*
 * Wraps Compose's MaterialTheme with the Momentum design tokens. MomentumTheme picks the dark or
 * light token set and publishes it, together with a motion flag, through composition locals. It
 * then passes a Material ColorScheme built from those tokens to MaterialTheme, along with a fixed
 * typography scale and a fixed shape scale. Only the colors change between modes. Content can read
 * either the Material roles or the raw tokens through LocalMomentumTokens.
 */
package app.momentum.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Color tokens for the dark and light canvases, in MomentumTokens' constructor order.
val MomentumDarkTokens = MomentumTokens(
    Color(0xFF080D1C),
    Color(0xFF111827),
    Color(0xFF1B2438),
    Color(0xFFF7F5FF),
    Color(0xFFB3BED0),
    Color(0xFF46546B),
    Color(0xFF9167FF),
    Color(0xFF080D1C),
    Color(0xFFA77BFF),
    Color(0xFF4FEAFF),
    Color(0xFF4FEAFF),
    Color(0xFFFF9B9B),
    Color(0xFF6DE0AA),
    Color(0xFFFFD580),
    Color(0xFF111827).copy(alpha = 0.82f),
    true,
)

/**
 * The light set keeps the same field order as the dark set, so swapping between them changes
 * values only, never meaning.
 */
val MomentumLightTokens = MomentumTokens(
    Color(0xFFF7F8FC),
    Color(0xFFFFFFFF),
    Color(0xFFECEFF7),
    Color(0xFF101729),
    Color(0xFF4B5870),
    Color(0xFF738098),
    Color(0xFF6740C5),
    Color(0xFFFFFFFF),
    Color(0xFF6740C5),
    Color(0xFF006A78),
    Color(0xFF6740C5),
    Color(0xFFB42336),
    Color(0xFF166841),
    Color(0xFF805200),
    Color(0xFFFFFFFF).copy(alpha = 0.86f),
    false,
)

// The Wordmark panel fill is the same in both modes, so it is not a MomentumTokens field.
val WordmarkPanel: Color = Color(0xFF080D1C)

// Carries the Momentum tokens beside MaterialTheme.
val LocalMomentumTokens: ProvidableCompositionLocal<MomentumTokens> = staticCompositionLocalOf { MomentumDarkTokens }

/**
 * Only these nine styles are set, and every other Typography slot keeps Material3's default. Line
 * height is the font size plus 8sp for the display, headline and large title styles (36 to 44),
 * and plus 4 to 8sp for the smaller ones (12 to 16, 16 to 24).
 */
private val MomentumType = Typography(
    displaySmall   = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.SemiBold, lineHeight = 44.sp),
    headlineMedium = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp),
    titleLarge     = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp),
    titleMedium    = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
    bodyLarge      = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal,   lineHeight = 24.sp),
    bodyMedium     = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal,   lineHeight = 20.sp),
    bodySmall      = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal,   lineHeight = 16.sp),
    labelLarge     = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium,   lineHeight = 20.sp),
    labelMedium    = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium,   lineHeight = 16.sp),
)

// Corner radii taken from Geometry.
private val MomentumShapeScale = Shapes(
    extraSmall = RoundedCornerShape(Geometry.groupInner),
    small      = RoundedCornerShape(Geometry.input),
    medium     = RoundedCornerShape(Geometry.card),
    large      = RoundedCornerShape(Geometry.heroCard),
    extraLarge = RoundedCornerShape(Geometry.sheet),
)

/**
 * The isDark flag chooses the Material builder, and any role not named here keeps that builder's
 * default. In dark mode onSecondary and onError reuse onAction. In light mode they are fixed to
 * white, so changing onAction for light does not affect them.
 */
private fun MomentumTokens.scheme(): ColorScheme =
    if (isDark) darkColorScheme(
        primary = action,
        onPrimary = onAction,
        secondary = cyan,
        onSecondary = onAction,
        tertiary = selected,
        background = bg,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = raised,
        onSurfaceVariant = muted,
        error = error,
        onError = onAction,
        // Outlines use the border token; the variant is a half-alpha divider weight.
        outline = border,
        outlineVariant = border.copy(alpha = 0.5f),
        // Container tones map onto the surface, raised and canvas tokens.
        surfaceContainer = surface,
        surfaceContainerHigh = raised,
        surfaceContainerLow = bg,
    ) else lightColorScheme(
        primary = action,
        onPrimary = onAction,
        secondary = cyan,
        onSecondary = Color.White,
        tertiary = selected,
        background = bg,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = raised,
        onSurfaceVariant = muted,
        error = error,
        onError = Color.White,
        outline = border,
        outlineVariant = border.copy(alpha = 0.5f),
        surfaceContainer = surface,
        surfaceContainerHigh = raised,
        surfaceContainerLow = bg,
    )

/**
 * Installs both token locals and MaterialTheme around content. This must sit above any composable
 * that reads LocalMomentumTokens or LocalMotionAllowed.
 */
@Composable
fun MomentumTheme(
    dark: Boolean = isSystemInDarkTheme(),
    // When set, the reduce-motion path is taken regardless of the system setting.
    reduceMotion: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The dark default is evaluated when MomentumTheme is composed, so it follows the system
    // setting unless a caller passes a value.
    val tokens = if (dark) MomentumDarkTokens else MomentumLightTokens
    // Motion is allowed only when both sources agree. For example, if the system allows motion but
    // reduceMotion is true, the result is false.
    val motionAllowed = rememberSystemMotionAllowed() && !reduceMotion
    // Both locals are provided outside MaterialTheme so content sees them alongside Material's
    // values. LocalMomentumTokens is a static local, so changing tokens recomposes the whole
    // subtree.
    CompositionLocalProvider(
        LocalMomentumTokens provides tokens,
        LocalMotionAllowed provides motionAllowed,
    ) {
        // The shapes and typography are shared by both modes, and only colorScheme depends on the
        // chosen tokens.
        MaterialTheme(
            colorScheme = tokens.scheme(),
            shapes = MomentumShapeScale,
            typography = MomentumType,
            content = content,
        )
    }
}
