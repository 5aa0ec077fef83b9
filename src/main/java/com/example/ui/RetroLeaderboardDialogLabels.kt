/*
 * Defines the button labels for a leaderboard dialog as composable RowScope lambdas, which a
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
 * Both labels are bold sans-serif text; the clear-confirm label is set at 11.sp and close at
 * 12.sp.
 */
object RetroLeaderboardDialogLabels {
    // Label of the clear-confirm button
    internal val confirmClearLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CONFIRM CLEAR", fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    }

    // Label of the close button
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CLOSE", fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    }
}
