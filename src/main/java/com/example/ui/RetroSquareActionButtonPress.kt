/*
 * Calls the click action when pressed, before any release happens.
 */
package com.example.ui

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.retroSquareActionButtonPress(onClick: () -> Unit) {
    onClick()
}
