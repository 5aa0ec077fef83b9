/*
 * Fires the click action at press start, without awaiting release.
 */
package com.example.ui

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.retroMicroButtonPress(onClick: () -> Unit) {
    onClick()
}
