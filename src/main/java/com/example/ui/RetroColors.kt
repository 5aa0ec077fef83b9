/*
 * Supplies the app's colour palette: fixed top-level Color values that repeat the STEALTH_BLACK
 * set, plus getTheme, which maps a ChassisTheme to a new ThemeColors holding sixteen named colours
 * for that chassis. Each Color takes a 0xAARRGGBB value, so the leading byte is alpha. getTheme
 * builds a fresh ThemeColors on every call and keeps no state between calls.
 */
package com.example.ui

import androidx.compose.ui.graphics.Color
import com.example.game.ChassisTheme

/**
 * The top-level values are constants and do not follow the selected theme, so code that reads
 * RetroColors.X directly always gets the STEALTH_BLACK look.
 */
object RetroColors {
    // --------------------------------------------------------
    // Console Chassis / LCD (defaults match the STEALTH_BLACK values)
    // --------------------------------------------------------
    val BackgroundDark = Color(0xFF202226)
    val SurfaceCard = Color(0xFF282B30)
    val SurfaceBorder = Color(0xFF141518)
    val BezelDark = Color(0xFF16181B)
    val ButtonSurface = Color(0xFF2C2F36)
    val ButtonSurfaceHover = Color(0xFF3A3E47)
    val DigitalSegment = Color(0xFFECE4D0)
    /**
     * Uses the same RGB digits as DigitalSegment with a small leading alpha byte, giving a faint
     * copy of it; every theme below keeps that pairing.
     */
    val DigitalSegmentGhost = Color(0x18ECE4D0)
    val TextMuted = Color(0xFF8E929B)
    val TextPrimary = Color(0xFFFFFFFF)
    val LcdBackground = Color(0xFF75A63F)
    val LcdBackgroundGradientTop = Color(0xFF86B946)
    val LcdBackgroundGradientBottom = Color(0xFF679435)
    val LcdPixelDark = Color(0xFF1C2B0B)
    /**
     * LcdPixelGhost and LcdGridLine reuse LcdPixelDark's RGB digits at lower alpha, a pattern most
     * themes below follow.
     */
    val LcdPixelGhost = Color(0x141C2B0B)
    val LcdGridLine = Color(0x221C2B0B)
    /**
     * No getTheme branch passes an LcdGlare argument, so ThemeColors supplies that value itself.
     */
    val LcdGlare = Color(0x28FFFFFF)
    /**
     * No getTheme branch passes a GoldTrophy argument, so this value does not vary with
     * ChassisTheme here.
     */
    val GoldTrophy = Color(0xFFE5B53A)

    // LcdGlare is left at its ThemeColors default for every theme
    fun getTheme(theme: ChassisTheme): ThemeColors = when (theme) {
        // The when is used as an expression with no else branch, so it must cover every
        // ChassisTheme case to compile; adding a theme needs a new branch passing all sixteen
        // named arguments. This branch repeats the top-level values exactly.
        ChassisTheme.STEALTH_BLACK -> ThemeColors(
            BackgroundDark = Color(0xFF202226),
            SurfaceCard = Color(0xFF282B30),
            SurfaceBorder = Color(0xFF141518),
            BezelDark = Color(0xFF16181B),
            ButtonSurface = Color(0xFF2C2F36),
            ButtonSurfaceHover = Color(0xFF3A3E47),
            DigitalSegment = Color(0xFFECE4D0),
            DigitalSegmentGhost = Color(0x18ECE4D0),
            TextMuted = Color(0xFF8E929B),
            TextPrimary = Color(0xFFFFFFFF),
            LcdBackground = Color(0xFF75A63F),
            LcdBackgroundGradientTop = Color(0xFF86B946),
            LcdBackgroundGradientBottom = Color(0xFF679435),
            LcdPixelDark = Color(0xFF1C2B0B),
            LcdPixelGhost = Color(0x141C2B0B),
            LcdGridLine = Color(0x221C2B0B)
        )

        // Each branch changes the LCD entries as well as the chassis ones, so switching theme
        // recolours the screen too, not only the body.
        ChassisTheme.BRICK_YELLOW -> ThemeColors(
            BackgroundDark = Color(0xFFC78B1A), // Retro brick yellow
            SurfaceCard = Color(0xFFDA9C24),
            SurfaceBorder = Color(0xFF8C5D0B),
            BezelDark = Color(0xFF241C10),
            ButtonSurface = Color(0xFF2B2B30),
            ButtonSurfaceHover = Color(0xFF3D3D45),
            DigitalSegment = Color(0xFFFFF2D0),
            DigitalSegmentGhost = Color(0x22FFF2D0),
            TextMuted = Color(0xFF523B11),
            TextPrimary = Color(0xFF241804),
            LcdBackground = Color(0xFF88A944),
            LcdBackgroundGradientTop = Color(0xFF98BC4E),
            LcdBackgroundGradientBottom = Color(0xFF769739),
            LcdPixelDark = Color(0xFF1C2808),
            LcdPixelGhost = Color(0x141C2808),
            LcdGridLine = Color(0x221C2808)
        )

        // LcdGridLine here uses alpha 0x24, where STEALTH_BLACK, BRICK_YELLOW and VINTAGE_RED use
        // 0x22.
        ChassisTheme.DMG_RETRO -> ThemeColors(
            BackgroundDark = Color(0xFF8B8B88),
            SurfaceCard = Color(0xFFA0A09C),
            SurfaceBorder = Color(0xFF636360),
            BezelDark = Color(0xFF4C4D5E),
            ButtonSurface = Color(0xFF8E2156),
            ButtonSurfaceHover = Color(0xFFA52A66),
            DigitalSegment = Color(0xFFF3F3E8),
            DigitalSegmentGhost = Color(0x20F3F3E8),
            TextMuted = Color(0xFF3B3B42),
            TextPrimary = Color(0xFF1C1C20),
            LcdBackground = Color(0xFF879623), // Classic DMG screen green
            LcdBackgroundGradientTop = Color(0xFF95A629),
            LcdBackgroundGradientBottom = Color(0xFF75831D),
            LcdPixelDark = Color(0xFF1C2608),
            LcdPixelGhost = Color(0x141C2608),
            LcdGridLine = Color(0x241C2608)
        )

        // This is the one theme whose LcdGridLine does not share LcdPixelDark's RGB digits, and
        // its alpha of 0x25 also differs from the others.
        ChassisTheme.CYBER_NEON -> ThemeColors(
            BackgroundDark = Color(0xFF0F1A24), // Deep abyss navy-black
            SurfaceCard = Color(0xFF152636),
            SurfaceBorder = Color(0xFF0A1118),
            BezelDark = Color(0xFF070C12),
            ButtonSurface = Color(0xFF1B3145),
            ButtonSurfaceHover = Color(0xFF25435E),
            DigitalSegment = Color(0xFF4EFAF5), // Vibrant cyan
            DigitalSegmentGhost = Color(0x204EFAF5),
            TextMuted = Color(0xFF5F8CA8),
            TextPrimary = Color(0xFFE0F7FF),
            LcdBackground = Color(0xFF0D5E63),
            LcdBackgroundGradientTop = Color(0xFF12737A),
            LcdBackgroundGradientBottom = Color(0xFF08484C),
            LcdPixelDark = Color(0xFFE2FFFF),
            LcdPixelGhost = Color(0x18E2FFFF),
            LcdGridLine = Color(0x25063033)
        )

        // TextPrimary here matches STEALTH_BLACK's value, while the other chassis entries all
        // differ.
        ChassisTheme.VINTAGE_RED -> ThemeColors(
            BackgroundDark = Color(0xFF8E1B1B), // Vintage red body
            SurfaceCard = Color(0xFFA62424),
            SurfaceBorder = Color(0xFF5E0F0F),
            BezelDark = Color(0xFF211111),
            ButtonSurface = Color(0xFF26262B),
            ButtonSurfaceHover = Color(0xFF383840),
            DigitalSegment = Color(0xFFFFD4D4),
            DigitalSegmentGhost = Color(0x20FFD4D4),
            TextMuted = Color(0xFF4A1818),
            TextPrimary = Color(0xFFFFFFFF),
            LcdBackground = Color(0xFF7C9C3E), // Olive green screen
            LcdBackgroundGradientTop = Color(0xFF8CAB47),
            LcdBackgroundGradientBottom = Color(0xFF6B8733),
            LcdPixelDark = Color(0xFF1B2609),
            LcdPixelGhost = Color(0x141B2609),
            LcdGridLine = Color(0x221B2609)
        )
    }
}
