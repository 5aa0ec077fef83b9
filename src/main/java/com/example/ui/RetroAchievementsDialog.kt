/*
 * Shows the achievement list inside RetroDialogFrame, coloured by the chosen chassis theme. The
 * dialog shows a title and an unlocked counter, then one row per achievement with its badge,
 * title, description and lock state, then a full-width close button. Nothing here changes game
 * state: onDismiss goes both to the frame and to the close button, and calling it is the only way
 * out.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.game.AchievementId
import com.example.game.GameState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists gameState.achievements in their stored order; locked rows are dimmed. The counter's total
 * is AchievementId.entries.size, not the list length.
 */
@Composable
fun RetroAchievementsDialog(
    gameState: GameState,
    onDismiss: () -> Unit
) {
    val theme = RetroColors.getTheme(gameState.chassisTheme)
    // remember builds the formatter once for this composition rather than on each recomposition,
    // so the locale used is the one current at that first build.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    // Counts only entries flagged unlocked; with 3 unlocked out of 12 ids the header reads "3 / 12
    // UNLOCKED".
    val unlockedCount = gameState.achievements.count { it.unlocked }
    RetroDialogFrame(theme, "achievements_dialog", onDismiss) {
        // verticalScroll comes before padding, so the 16 dp padding scrolls together with the
        // content.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = "ACHIEVEMENTS", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, color = theme.TextPrimary)
            Text(text = "$unlockedCount / ${AchievementId.entries.size} UNLOCKED", fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, color = theme.TextMuted)
            // unlockedAt is copied into a local val so that the null check further down can
            // smart-cast it for Date().
            gameState.achievements.forEach { achievement ->
                val unlockedAt = achievement.unlockedAt
                // alpha is applied before background, so the dimming also covers the row's own
                // background.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (achievement.unlocked) 1f else 0.55f)
                        .background(theme.BezelDark, RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(text = achievement.id.badge, fontSize = 22.sp)
                    // weight(1f) gives the text column all spare width, which keeps the status
                    // column against the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = achievement.id.title, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.SansSerif, color = theme.DigitalSegment)
                        Text(text = achievement.id.desc, fontSize = 10.sp,
                            fontFamily = FontFamily.SansSerif,
                            color = theme.DigitalSegment.copy(alpha = 0.7f))
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(text = if (achievement.unlocked) "UNLOCKED" else "LOCKED", fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            color = if (achievement.unlocked) theme.GoldTrophy else theme.DigitalSegment)
                        // The date appears only for unlocked rows that carry a time, which Date()
                        // reads as milliseconds since the epoch.
                        if (achievement.unlocked && unlockedAt != null) {
                            Text(text = dateFormat.format(Date(unlockedAt)), fontSize = 9.sp,
                                fontFamily = FontFamily.Monospace,
                                color = theme.DigitalSegment.copy(alpha = 0.7f))
                        }
                    }
                }
            }
            RetroDialogCloseButton(
                theme, onDismiss, Modifier.fillMaxWidth(),
                RetroAchievementsDialogLabels.closeLabel
            )
        }
    }
}
