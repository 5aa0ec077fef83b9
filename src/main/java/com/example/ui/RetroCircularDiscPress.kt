/*
 * Maps a press to one of four directions from its offset against the control's centre, skipping
 * presses near the centre; the direction is stored as active, reported, then cleared once the
 * press ends.
 */
package com.example.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.game.Direction

internal suspend fun PressGestureScope.retroCircularDiscPress(
    pointerInput: PointerInputScope,
    offset: Offset,
    onDirection: (Direction) -> Unit,
    activeDirection: MutableState<Direction?>
) {
    val centerX = pointerInput.size.width / 2f
    val centerY = pointerInput.size.width / 2f
    val dx = offset.x - centerX
    val dy = offset.y - centerY
    // Compared squared against a radius of 12% of the width, which avoids a square root: width 200
    // gives radius 24, so distSq must exceed 576.
    val distSq = dx * dx + dy * dy
    // Presses inside the central dead zone are ignored
    if (distSq > (pointerInput.size.width * 0.12f) * (pointerInput.size.width * 0.12f)) {
        val dir = if (kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
            if (dx > 0) Direction.RIGHT else Direction.LEFT
        } else {
            if (dy > 0) Direction.DOWN else Direction.UP
        }
        activeDirection.value = dir
        onDirection(dir)
        tryAwaitRelease()
        activeDirection.value = null
    }
}
