/*
 * Builds one fixed dark palette and applies it, with default typography, through MaterialTheme, so
 * every screen wrapped in ZenlaRenAudioTheme gets the same colors with no light or dynamic
 * variant.
 */
package com.zenlaren.audio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Dark monochrome + accent colors ──────────────────────────
val PageBlack     = Color(0xFF010005)
val PanelBg       = Color(0xFF1B2630)
val Accent        = Color(0xFF9CCBFF)
val TextPrimary   = Color(0xFFFFFFFF)
/**
 * White at alpha 0x8C, which is 140 of 255 or about 55% opacity, so it blends with whatever
 * background lies beneath.
 */
val TextSecondary = Color(0x8CFFFFFF)

/**
 * Surface and surfaceVariant both use PanelBg, and primary and secondary both use Accent, so
 * components drawing from either role look alike.
 */
private val DarkColorScheme = darkColorScheme(
    primary          = Accent,
    onPrimary        = Color(0xFF06101A),
    background       = PageBlack,
    onBackground     = TextPrimary,
    surface          = PanelBg,
    onSurface        = TextPrimary,
    surfaceVariant   = PanelBg,
    onSurfaceVariant = TextSecondary,
    outline          = Color(0xFF27323B),
    secondary        = Accent,
    onSecondary      = Color(0xFF06101A),
)

@Composable
fun ZenlaRenAudioTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography  = Typography(),
        content     = content
    )
}
