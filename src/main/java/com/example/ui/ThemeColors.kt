package com.example.ui

import androidx.compose.ui.graphics.Color

/**
 * Every color must be supplied except goldTrophy, which has a default; as a data class, variants
 * can be made with copy().
 */
data class ThemeColors(
    val chassisBackground: Color,
    val chassisSurface: Color,
    val chassisBorder: Color,
    val bezelDark: Color,
    val buttonSurface: Color,
    val buttonSurfaceHover: Color,
    val digitalSegment: Color,
    val digitalSegmentGhost: Color,
    val textMuted: Color,
    val textPrimary: Color,
    val lcdBackground: Color,
    val lcdBackgroundGradientTop: Color,
    val lcdBackgroundGradientBottom: Color,
    val lcdPixelDark: Color,
    val lcdPixelGhost: Color,
    val lcdGridLine: Color,
    val goldTrophy: Color = Color(0xFFE5B53A)
)
