/*
 * Shows the stored top runs as a themed, scrollable list, with a two-step clear and a close
 * button, inside the shared RetroDialogFrame. The caller owns the score list and both callbacks.
 * The dialog keeps only the clear-confirm flag and a remembered date formatter. Its colours come
 * from the chassis theme on every composition. A CLEAR press only flips the flag, and
 * onClearLeaderboard runs just on a press made while the flag is set. The confirm and close labels
 * come from RetroLeaderboardDialogLabels, and the close button is RetroDialogCloseButton.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ScoreEntity
import com.example.game.ChassisTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rows appear in the order given; the caller's flow already sorts them best first. CLEAR needs a
 * second press: the first only arms confirmClear, which is kept until the dialog leaves.
 */
@Composable
fun RetroLeaderboardDialog(
    topScores: List<ScoreEntity>,
    chassisTheme: ChassisTheme,
    onDismiss: () -> Unit,
    onClearLeaderboard: () -> Unit
) {
    // The theme is looked up on every recomposition, so a new chassisTheme passed in recolours an
    // open dialog.
    val theme = RetroColors.getTheme(chassisTheme)
    // false means the next press only arms the clear; true means the next press clears and then
    // disarms.
    var confirmClear by remember { mutableStateOf(false) }
    // Made once per dialog rather than once per row. It uses the device's default locale and time
    // zone, so one timestamp can show different clock times on different devices.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    // The "leaderboard_dialog" tag lets UI tests find the card, and a dismiss request from the
    // Dialog goes straight to onDismiss.
    RetroDialogFrame(theme, "leaderboard_dialog", onDismiss) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = "LEADERBOARD", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, color = theme.TextPrimary)
            // Modifier order matters here. heightIn caps the box at 360 dp, and verticalScroll
            // after the cap scrolls longer lists inside it. The background is drawn before the
            // scroll, so it stays still, and the padding after the scroll moves with the rows.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .background(theme.BezelDark, RoundedCornerShape(8.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // With an empty list the placeholder shows and forEachIndexed below draws nothing,
                // so the two never appear together.
                if (topScores.isEmpty()) {
                    Text(text = "NO RUNS YET", modifier = Modifier.fillMaxWidth(), fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace, color = theme.DigitalSegment)
                }
                topScores.forEachIndexed { index, entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Rank comes from list position, not from stored data. For example, the
                        // third entry shows #3, and only index 0 gets the trophy colour.
                        Text(text = "#${index + 1}", modifier = Modifier.weight(0.6f), fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            color = if (index == 0) theme.GoldTrophy else theme.DigitalSegment)
                        // The date Text has no weight, so it is measured first. The rank and score
                        // cells then split the rest in a 0.6 : 2 ratio.
                        Column(modifier = Modifier.weight(2f)) {
                            Text(text = "${entry.score} PTS", fontSize = 13.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                                color = theme.DigitalSegment)
                            // Renders, for example, "LV 2 · 4 APPLES" for level 2 with foodsEaten
                            // 4, dimmed to 70% alpha like the date.
                            Text(text = "LV ${entry.level} · ${entry.foodsEaten} APPLES",
                                fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                                color = theme.DigitalSegment.copy(alpha = 0.7f))
                        }
                        // Date reads timestamp as epoch milliseconds.
                        Text(text = dateFormat.format(Date(entry.timestamp)), fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                            color = theme.DigitalSegment.copy(alpha = 0.7f))
                    }
                }
            }
            // Both buttons take weight 1f, so they split the row equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The flag is read before it is flipped. A press that finds it false only arms; a
                // press that finds it true clears and then disarms. Any later clear therefore
                // needs two presses again.
                Button(
                    onClick = {
                        if (confirmClear) onClearLeaderboard()
                        confirmClear = !confirmClear
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (confirmClear) theme.GoldTrophy else theme.ButtonSurface,
                        contentColor = if (confirmClear) theme.BezelDark else theme.DigitalSegment
                    )
                ) {
                    // The confirm label sets no colour, so it takes the armed content colour,
                    // BezelDark on gold. The CLEAR text sets DigitalSegment itself.
                    if (confirmClear) {
                        RetroLeaderboardDialogLabels.confirmClearLabel(this)
                    } else {
                        Text(text = "CLEAR", fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.SansSerif, color = theme.DigitalSegment)
                    }
                }
                // Closing never touches confirmClear; the flag goes away with the dialog.
                RetroDialogCloseButton(
                    theme, onDismiss, Modifier.weight(1f),
                    RetroLeaderboardDialogLabels.closeLabel
                )
            }
        }
    }
}
