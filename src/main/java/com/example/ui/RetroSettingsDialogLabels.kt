/*
 * Defines the save-and-close button label for a settings dialog as a composable RowScope lambda,
 * suitable for a Row-based Material button's content slot.
 */
package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The label is internal to the module and uses the same 12.sp bold sans-serif style as the close
 * labels.
 */
object RetroSettingsDialogLabels {
    // Label of the save-and-close button
    internal val saveAndCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "SAVE & CLOSE",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif
        )
    }
}
