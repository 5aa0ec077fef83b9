/*
 * Maps a press outside a dead zone of 12% of the width to one of four directions; the direction is
 * set as active and reported, and the finally block clears it even if waiting for release is
 * cancelled.
 */
package com.example.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.game.Direction

internal suspend fun PressGestureScope.retroConsoleCrossPress(
    pointerInput: PointerInputScope,
    offset: Offset,
    onDirection: (Direction) -> Unit,
    activeDirection: MutableState<Direction?>
) {
    val centerX = pointerInput.size.width / 2f
    val centerY = pointerInput.size.width / 2f
    val dx = offset.x - centerX
    val dy = offset.y - centerY
    val distSq = dx * dx + dy * dy
    // Presses inside the central dead zone are ignored
    if (distSq > (pointerInput.size.width * 0.12f) * (pointerInput.size.width * 0.12f)) {
        val dir = when {
            // Horizontal wins only when strictly larger, so a tie such as dx=-30, dy=30 gives
            // DOWN.
            kotlin.math.abs(dx) > kotlin.math.abs(dy) -> if (dx > 0) Direction.RIGHT else Direction.LEFT
            else -> if (dy > 0) Direction.DOWN else Direction.UP
        }
        activeDirection.value = dir
        onDirection(dir)
        try {
            tryAwaitRelease()
        } finally {
            activeDirection.value = null
        }
    }
}
