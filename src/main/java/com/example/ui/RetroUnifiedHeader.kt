/*
 * Draws the in-game header panel from a GameState. A dark readout strip holds score, high score
 * and level, plus an optional active power-up line. Below it sit a row of five equal console
 * buttons and an optional achievement banner. Every button click is routed through
 * retroMicroButtonPress with its callback, and the readout values, power-up line and banner carry
 * test tags. The private Readout helper pairs a dim small label with a large bold value.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.game.GameState
import com.example.game.PowerUpType

/**
 * The layout state lives entirely in gameState, and the header only reports clicks.
 */
@Composable
fun RetroUnifiedHeader(
    gameState: GameState,
    onToggleSound: () -> Unit,
    onToggleVibration: () -> Unit,
    onShowLeaderboard: () -> Unit,
    onShowAchievements: () -> Unit,
    onShowSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    val theme = RetroColors.getTheme(gameState.chassisTheme)
    // The same shape is used for both clip and border, so the outline follows the clipped corners.
    val panelShape = RoundedCornerShape(10.dp)
    // Clip comes before background so the fill takes the rounded shape. Padding comes last, so it
    // insets the children inside the border.
    Column(
        modifier = modifier
            .clip(panelShape)
            .background(theme.SurfaceCard)
            .border(1.dp, theme.SurfaceBorder, panelShape)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Readout strip: BezelDark and DigitalSegment stay dark/light in every theme.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(theme.BezelDark)
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // SpaceBetween puts SCORE at the left edge, LV at the right edge and HI between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // padStart pads to at least four digits, so 60 shows as 0060 and 12345 stays
                // 12345. HI is padded the same way.
                Readout("SCORE", gameState.score.toString().padStart(4, '0'), "score_value", theme)
                Readout("HI", gameState.highScore.toString().padStart(4, '0'), "high_score_value", theme)
                // Level is not padded, so level 2 shows as "2".
                Readout("LV", gameState.level.toString(), "level_value", theme)
            }
            // The line appears only while a power-up is active. It reads icon, name and ticks
            // left, so with 45 ticks it ends in "45".
            if (gameState.activePowerUp != PowerUpType.NONE) {
                Text(
                    text = "${gameState.activePowerUp.iconText} ${gameState.activePowerUp.displayName} " +
                        "${gameState.powerUpTicksRemaining}",
                    color = theme.DigitalSegment,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    modifier = Modifier.testTag("powerup_indicator")
                )
            }
        }
        // All five buttons share one shape and one slot modifier, so they split the width equally
        // at 28 dp high.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            val shape = RoundedCornerShape(5.dp)
            val slot = Modifier.weight(1f).height(28.dp)
            // Each label shows the current state, not the action a press will take.
            val sound = if (gameState.soundEnabled) "SND ON" else "SND OFF"
            val vibration = if (gameState.vibrationEnabled) "VIB ON" else "VIB OFF"
            // The callback is handed to retroMicroButtonPress rather than called directly.
            ConsoleButton(sound, "btn_sound", shape, slot, theme, 9.sp) { retroMicroButtonPress(onToggleSound) }
            ConsoleButton(vibration, "btn_vibration", shape, slot, theme, 9.sp) { retroMicroButtonPress(onToggleVibration) }
            ConsoleButton("SCORES", "btn_leaderboard", shape, slot, theme, 9.sp) { retroMicroButtonPress(onShowLeaderboard) }
            ConsoleButton("AWARDS", "btn_achievements", shape, slot, theme, 9.sp) { retroMicroButtonPress(onShowAchievements) }
            ConsoleButton("SETTINGS", "btn_settings", shape, slot, theme, 9.sp) { retroMicroButtonPress(onShowSettings) }
        }
        // The banner shows whenever lastUnlockedAchievement is non-null, and disappears once the
        // state clears it.
        gameState.lastUnlockedAchievement?.let { achievement ->
            Text(
                text = "${achievement.badge} UNLOCKED: ${achievement.title}",
                color = theme.BezelDark,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(theme.GoldTrophy)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("achievement_banner")
            )
        }
    }
}

/**
 * Only the value Text carries the tag, so tests read the number without the label.
 */
@Composable
private fun Readout(label: String, value: String, tag: String, theme: ThemeColors) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label ", color = theme.DigitalSegment.copy(alpha = 0.6f), fontSize = 10.sp,
            fontFamily = FontFamily.Monospace)
        Text(
            text = value,
            color = theme.DigitalSegment,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.testTag(tag)
        )
    }
}
