/*
 * Turns drag movement into direction changes: movement is summed on both axes, and once either sum
 * passes the threshold the dominant axis picks a direction and both sums reset, so one long drag
 * can emit several directions.
 */
package com.example.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.game.Direction
import kotlin.math.abs

suspend fun PointerInputScope.retroLcdPlayfieldDrag(
    dragThreshold: Float,
    onDirectionChange: (Direction) -> Unit,
    accumulatedDragX: MutableFloatState,
    accumulatedDragY: MutableFloatState
) {
    // Sums restart at zero on each new drag.
    detectDragGestures(
        onDragStart = {
            accumulatedDragX.floatValue = 0f
            accumulatedDragY.floatValue = 0f
        },
        onDrag = { change, dragAmount ->
            change.consume()
            accumulatedDragX.floatValue += dragAmount.x
            accumulatedDragY.floatValue += dragAmount.y

            if (abs(accumulatedDragX.floatValue) > dragThreshold || abs(accumulatedDragY.floatValue) > dragThreshold) {
                if (abs(accumulatedDragX.floatValue) > abs(accumulatedDragY.floatValue)) {
                    if (accumulatedDragX.floatValue > 0) onDirectionChange(Direction.RIGHT)
                    else onDirectionChange(Direction.LEFT)
                } else {
                    if (accumulatedDragY.floatValue > 0) onDirectionChange(Direction.DOWN)
                    else onDirectionChange(Direction.UP)
                }
                // With threshold 50, x moves of 30 then 30 emit RIGHT at 60, and the next emit
                // needs more than 50 again.
                accumulatedDragX.floatValue = 0f
                accumulatedDragY.floatValue = 0f
            }
        }
    )
}
