/*
 * Defines a close-button label for an achievements dialog as a composable RowScope lambda, which a
 * caller can pass as the content slot of a Row-based Material button.
 */
package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The label is internal, so only code in the same module can reach it; its text style matches the
 * close label in RetroLeaderboardDialogLabels.
 */
object RetroAchievementsDialogLabels {
    // Label of the close button
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CLOSE", fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    }
}
