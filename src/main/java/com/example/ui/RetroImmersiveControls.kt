/*
 * Draws the console controls that sit beside the playfield: a 140 dp direction pad on the left and
 * a column with start/pause and restart on the right. How the pad handles presses depends on
 * gameState.dPadStyle and is passed to retroConsoleCrossPress or retroCircularDiscPress. Both
 * helpers get the shared activeDirection state, and the Canvas and arrow labels read it to light
 * the pressed arm or quadrant. ConsoleButton is the shared shell for the buttons: a clipped,
 * themed box, marked as a button for accessibility, that runs its press helper inside
 * detectTapGestures.
 */
package com.example.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.game.DPadStyle
import com.example.game.Direction
import com.example.game.GameState
import com.example.game.GameStatus

@Composable
fun RetroImmersiveControls(
    gameState: GameState,
    onDirectionInput: (Direction) -> Unit,
    onPauseToggle: () -> Unit,
    onRestart: () -> Unit,
    modifier: Modifier = Modifier
) {
    val theme = RetroColors.getTheme(gameState.chassisTheme)
    // Null means nothing is lit; the state is handed to the press helpers and read by the Canvas
    // and arrow labels below.
    val activeDirection = remember { mutableStateOf<Direction?>(null) }
    // Lets the gesture coroutine call the newest onDirectionInput without being restarted.
    val currentOnDirection by rememberUpdatedState(onDirectionInput)
    val style = gameState.dPadStyle

    Row(
        modifier = modifier.padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The press helpers take the centre Y from the width, so the pad must stay square.
        Box(
            modifier = Modifier
                .size(140.dp)
                .testTag("dpad")
                .pointerInput(style) {
                    // The pointerInput block is keyed on style, so switching pad styles restarts
                    // it with the matching helper; this wrapper reads currentOnDirection on every
                    // call.
                    val onDirection: (Direction) -> Unit = { currentOnDirection(it) }
                    detectTapGestures(onPress = { offset ->
                        when (style) {
                            DPadStyle.CROSS_PAD ->
                                retroConsoleCrossPress(this@pointerInput, offset, onDirection, activeDirection)
                            DPadStyle.CIRCULAR_DISC ->
                                retroCircularDiscPress(this@pointerInput, offset, onDirection, activeDirection)
                        }
                    })
                }
        ) {
            val lit = activeDirection.value
            Canvas(modifier = Modifier.fillMaxSize()) {
                val s = size.width
                val edge = 3.dp.toPx()
                if (style == DPadStyle.CROSS_PAD) {
                    // The cross fills a 3×3 grid of arms: at 140 dp each arm is about 46.7 dp, UP
                    // sits at column 1 of row 0 and the centre cell starts at (arm, arm).
                    val arm = s / 3
                    val radius = CornerRadius(arm * 0.2f)
                    drawRoundRect(theme.SurfaceBorder, Offset(arm, 0f), Size(arm, s), radius)
                    drawRoundRect(theme.SurfaceBorder, Offset(0f, arm), Size(s, arm), radius)
                    // The fill is inset by edge on every side and leaves a 3 dp border rim; one
                    // arm's fill is 46.7 − 6 ≈ 40.7 dp wide.
                    val inner = arm - 2 * edge
                    drawRoundRect(theme.ButtonSurface, Offset(arm + edge, edge), Size(inner, s - 2 * edge), radius)
                    drawRoundRect(theme.ButtonSurface, Offset(edge, arm + edge), Size(s - 2 * edge, inner), radius)
                    // Picks the top-left of the pressed arm's outer cell; the highlight square is
                    // then inset by edge so that it matches the fill.
                    val litCell = when (lit) {
                        Direction.UP -> Offset(arm, 0f)
                        Direction.DOWN -> Offset(arm, 2 * arm)
                        Direction.LEFT -> Offset(0f, arm)
                        Direction.RIGHT -> Offset(2 * arm, arm)
                        null -> null
                    }
                    litCell?.let {
                        drawRoundRect(theme.ButtonSurfaceHover, it + Offset(edge, edge), Size(inner, inner), radius)
                    }
                    // Drawn last so the hub covers the point where the arms cross; with no center
                    // given, drawCircle uses the canvas centre.
                    drawCircle(theme.SurfaceBorder, arm * 0.22f)
                } else {
                    // With no radius given, drawCircle fills the whole square; the inner disc is
                    // smaller by edge, which leaves a rim.
                    drawCircle(theme.SurfaceBorder)
                    drawCircle(theme.ButtonSurface, s / 2 - edge)
                    lit?.let {
                        // Compose arcs start at 3 o'clock and run clockwise, so each 90° wedge is
                        // centred on its direction; RIGHT, for example, spans −45° to 45°.
                        val start = when (it) {
                            Direction.RIGHT -> -45f
                            Direction.DOWN -> 45f
                            Direction.LEFT -> 135f
                            Direction.UP -> 225f
                        }
                        val inner = Size(s - 2 * edge, s - 2 * edge)
                        // useCenter = true draws a pie slice that reaches the middle, not just a
                        // curved band.
                        drawArc(theme.ButtonSurfaceHover, start, 90f, true, Offset(edge, edge), inner)
                    }
                    drawCircle(theme.SurfaceBorder, s * 0.12f)
                }
            }
            // Each arrow shows at full opacity only while its direction is the lit one.
            listOf(
                Triple(Direction.UP, "▲", Alignment.TopCenter),
                Triple(Direction.DOWN, "▼", Alignment.BottomCenter),
                Triple(Direction.LEFT, "◀", Alignment.CenterStart),
                Triple(Direction.RIGHT, "▶", Alignment.CenterEnd)
            ).forEach { (dir, symbol, align) ->
                Text(
                    text = symbol,
                    color = theme.DigitalSegment.copy(alpha = if (dir == lit) 1f else 0.55f),
                    fontSize = 18.sp,
                    modifier = Modifier.align(align).padding(14.dp)
                )
            }
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // IDLE and GAME_OVER share the START label, and the same onPauseToggle handler is
            // wired up in every state.
            val startLabel = when (gameState.status) {
                GameStatus.PLAYING -> "PAUSE"
                GameStatus.PAUSED -> "RESUME"
                GameStatus.IDLE, GameStatus.GAME_OVER -> "START"
            }
            ConsoleButton(startLabel, "btn_start_pause", CircleShape, Modifier.size(68.dp), theme) {
                retroPrimaryConsoleButtonPress(onPauseToggle)
            }
            ConsoleButton("RESTART", "btn_restart", RoundedCornerShape(6.dp), Modifier.size(76.dp, 36.dp), theme) {
                retroSquareActionButtonPress(onRestart)
            }
        }
    }
}

/** A labelled console button, also the header's micro buttons; onPress runs its press helper. */
@Composable
internal fun ConsoleButton(
    label: String, tag: String, shape: Shape, modifier: Modifier, theme: ThemeColors,
    fontSize: TextUnit = 11.sp, onPress: suspend PressGestureScope.(Offset) -> Unit
) {
    // The gesture coroutine outlives recompositions, so it calls the newest handler through state.
    val currentOnPress by rememberUpdatedState(onPress)
    // clip comes before background so the fill follows the shape, and mergeDescendants lets the
    // label serve as the button's accessible text.
    Box(
        modifier = modifier
            .clip(shape)
            .background(theme.ButtonSurface)
            .border(2.dp, theme.SurfaceBorder, shape)
            .testTag(tag)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .pointerInput(Unit) { detectTapGestures(onPress = { currentOnPress(it) }) },
        contentAlignment = Alignment.Center
    ) {
        // The label never wraps; text wider than the button is cut off by the clip.
        Text(
            text = label,
            color = theme.DigitalSegment,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            softWrap = false
        )
    }
}
