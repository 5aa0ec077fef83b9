package com.example.ui

import androidx.compose.ui.graphics.Color

/**
 * Every color must be supplied except LcdGlare and GoldTrophy, which have defaults; as a data class,
 * variants can be made with copy().
 */
data class ThemeColors(
    val BackgroundDark: Color,
    val SurfaceCard: Color,
    val SurfaceBorder: Color,
    val BezelDark: Color,
    val ButtonSurface: Color,
    val ButtonSurfaceHover: Color,
    val DigitalSegment: Color,
    val DigitalSegmentGhost: Color,
    val TextMuted: Color,
    val TextPrimary: Color,
    val LcdBackground: Color,
    val LcdBackgroundGradientTop: Color,
    val LcdBackgroundGradientBottom: Color,
    val LcdPixelDark: Color,
    val LcdPixelGhost: Color,
    val LcdGridLine: Color,
    val LcdGlare: Color = Color(0x28FFFFFF),
    val GoldTrophy: Color = Color(0xFFE5B53A)
)
