/*
 * Runs the click action immediately on press, not on release.
 */
package com.example.ui

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.retroPrimaryConsoleButtonPress(onClick: () -> Unit) {
    onClick()
}
