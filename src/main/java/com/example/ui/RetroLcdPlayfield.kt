/*
 * Renders the board as a retro LCD and turns drags on it into swipe directions. RetroLcdPlayfield
 * fits a grid of square cells into the space it is given. It passes drags to retroLcdPlayfieldDrag
 * together with a 30 dp threshold and two accumulator states. It then stacks three layers: the
 * Canvas painted by drawLcd, a Text icon for any power-up, and StatusOverlay in every state except
 * playing. drawLcd paints back to front in a fixed order, so later items cover earlier ones, and
 * the cell helpers turn grid positions into pixel offsets.
 */
package com.example.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.game.Direction
import com.example.game.FruitType
import com.example.game.GameState
import com.example.game.GameStatus
import com.example.game.Position
import com.example.game.SnakeSkin
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun RetroLcdPlayfield(
    gameState: GameState,
    onGestureSwipe: (Direction) -> Unit,
    modifier: Modifier = Modifier
) {
    val theme = RetroColors.getTheme(gameState.chassisTheme)
    // The drag coroutine lives as long as the composable, so it reads the newest callback via state.
    val currentOnSwipe = rememberUpdatedState(onGestureSwipe)
    val accumulatedDragX = remember { mutableFloatStateOf(0f) }
    val accumulatedDragY = remember { mutableFloatStateOf(0f) }
    val bezel = 6.dp

    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // Square cells: the smaller of the two per-cell sizes wins, so the grid fits both ways.
        val cell = minOf(
            (maxWidth - bezel * 2) / gameState.gridWidth,
            (maxHeight - bezel * 2) / gameState.gridHeight
        ).coerceAtLeast(0.dp)
        // Sized to whole cells plus the bezel, so the inner area is exactly gridWidth × gridHeight
        // cells, which drawLcd relies on when it takes the cell size from the width alone.
        Box(
            modifier = Modifier
                .size(cell * gameState.gridWidth + bezel * 2, cell * gameState.gridHeight + bezel * 2)
                .clip(RoundedCornerShape(8.dp))
                .background(theme.BezelDark)
                .padding(bezel)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("lcd_playfield")
                    .pointerInput(Unit) {
                        val threshold = 30.dp.toPx()
                        retroLcdPlayfieldDrag(threshold, { currentOnSwipe.value(it) }, accumulatedDragX, accumulatedDragY)
                    }
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) { drawLcd(gameState, theme) }
                // The icon box is placed by cell offsets and sized to one cell, and its glyph is
                // scaled to 70% of the cell through the current density.
                gameState.powerUpItem?.let { item ->
                    Text(
                        text = item.type.iconText,
                        fontSize = with(LocalDensity.current) { (cell * 0.7f).toSp() },
                        textAlign = TextAlign.Center,
                        modifier = Modifier.offset(cell * item.position.x, cell * item.position.y).size(cell)
                    )
                }
                StatusOverlay(gameState, theme)
            }
        }
    }
}

@Composable
private fun StatusOverlay(gameState: GameState, theme: ThemeColors) {
    // PLAYING returns before any layout, so no overlay is drawn; on GAME_OVER, listOfNotNull drops
    // the high-score line, leaving two lines instead of three.
    val lines = when (gameState.status) {
        GameStatus.IDLE -> listOf("PRESS A DIRECTION TO START")
        GameStatus.PAUSED -> listOf("PAUSED")
        GameStatus.GAME_OVER ->
            listOfNotNull("GAME OVER", "SCORE ${gameState.score}", "NEW HIGH SCORE".takeIf { gameState.isNewHighScore })
        GameStatus.PLAYING -> return
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(theme.LcdBackground.copy(alpha = 0.9f))
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag("lcd_status")
        ) {
            // The first line is the headline and gets the larger font.
            lines.forEachIndexed { index, line ->
                Text(
                    text = line,
                    color = theme.LcdPixelDark,
                    fontSize = if (index == 0) 16.sp else 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

private fun DrawScope.drawLcd(state: GameState, theme: ThemeColors) {
    val cell = size.width / state.gridWidth
    val ink = theme.LcdPixelDark
    fun topLeft(p: Position, inset: Float = 0f) = cellTopLeft(p, cell, inset)
    fun center(p: Position) = cellTopLeft(p, cell, 0.5f)

    drawRect(Brush.verticalGradient(listOf(theme.LcdBackgroundGradientTop, theme.LcdBackgroundGradientBottom)))
    // Unlit "ghost" pixels on every cell: with 20 px cells, each is a 16 px square inset 2 px.
    for (x in 0 until state.gridWidth) for (y in 0 until state.gridHeight) {
        val p = Position(x, y)
        drawRect(theme.LcdPixelGhost, topLeft(p, 0.1f), cellSize(cell, 0.1f))
    }
    // The loops start at 1, so only the inner grid lines are drawn and the outer edges are left to
    // the bezel.
    for (x in 1 until state.gridWidth) {
        drawLine(theme.LcdGridLine, Offset(x * cell, 0f), Offset(x * cell, size.height))
    }
    for (y in 1 until state.gridHeight) {
        drawLine(theme.LcdGridLine, Offset(0f, y * cell), Offset(size.width, y * cell))
    }

    if (state.enableGhostTrail) {
        state.ghostTrail.forEach { drawRect(ink.copy(alpha = 0.18f), topLeft(it, 0.15f), cellSize(cell, 0.15f)) }
    }

    // Obstacles: solid bricks crossed by an X in the screen colour.
    state.obstacles.forEach { p ->
        drawRect(ink, topLeft(p), cellSize(cell))
        // The X runs from 20% to 80% of the cell on both axes.
        val a = topLeft(p, 0.2f)
        val b = Offset(a.x + cell * 0.6f, a.y + cell * 0.6f)
        drawLine(theme.LcdBackground, a, b, cell * 0.1f)
        drawLine(theme.LcdBackground, Offset(b.x, a.y), Offset(a.x, b.y), cell * 0.1f)
    }

    // Apple: round body with a stem.
    val apple = center(state.food)
    drawCircle(ink, cell * 0.32f, apple.copy(y = apple.y + cell * 0.06f))
    val stemTop = Offset(apple.x + cell * 0.12f, apple.y - cell * 0.42f)
    drawLine(ink, apple.copy(y = apple.y - cell * 0.2f), stemTop, cell * 0.1f)

    state.bonusFruit?.let { fruit ->
        val c = center(fruit.position)
        if (fruit.type == FruitType.BONUS_STAR) {
            val star = Path()
            // Ten vertices 36° apart, starting at −90° (straight up, since y grows downward),
            // alternate between an outer radius of 0.48 cell and an inner radius of 0.2 cell,
            // giving five points.
            for (i in 0 until 10) {
                val r = if (i % 2 == 0) cell * 0.48f else cell * 0.2f
                val angle = Math.toRadians(-90.0 + i * 36.0)
                val x = c.x + r * cos(angle).toFloat()
                val y = c.y + r * sin(angle).toFloat()
                if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
            }
            star.close()
            drawPath(star, ink)
        } else {
            // Cherry pair: two small balls on stems meeting at the top.
            val top = Offset(c.x + cell * 0.1f, c.y - cell * 0.42f)
            listOf(-0.22f, 0.2f).forEach { dx ->
                val ball = Offset(c.x + dx * cell, c.y + cell * 0.22f)
                drawLine(ink, top, ball, cell * 0.07f)
                drawCircle(ink, cell * 0.2f, ball)
            }
        }
    }

    // Power-up: a framed cell; its icon is a Text overlay.
    state.powerUpItem?.let {
        drawRect(ink, topLeft(it.position, 0.05f), cellSize(cell, 0.05f), style = Stroke(cell * 0.1f))
    }

    // The head faces state.direction; every other segment faces the segment before it, that is,
    // towards the head.
    state.snake.forEachIndexed { index, p ->
        val dir = if (index == 0) state.direction else directionBetween(p, state.snake[index - 1], state.direction)
        drawSegment(state.snakeSkin, index, p, dir, cell, ink, theme.LcdBackground)
    }

    // The glare fades from the top-left corner to transparent at 60% of the width and 45% of the
    // height, over everything drawn before it.
    val glareEnd = Offset(size.width * 0.6f, size.height * 0.45f)
    drawRect(Brush.linearGradient(listOf(theme.LcdGlare, Color.Transparent), Offset.Zero, glareEnd))
}

/** Top-left of cell [p] moved in by [inset] cells on both axes (0.5 gives the centre). */
private fun cellTopLeft(p: Position, cell: Float, inset: Float = 0f) =
    Offset((p.x + inset) * cell, (p.y + inset) * cell)

/**
 * The inset applies to each side, so the side shrinks by twice the inset: 0.28 leaves 44% of the
 * cell.
 */
private fun cellSize(cell: Float, inset: Float = 0f) = Size(cell * (1 - 2 * inset), cell * (1 - 2 * inset))

/**
 * Angles follow Compose's clockwise rotation with RIGHT at 0°, which is what the CHEVRON skin's
 * rotate() expects.
 */
private fun Direction.degrees() = when (this) {
    Direction.RIGHT -> 0f
    Direction.DOWN -> 90f
    Direction.LEFT -> 180f
    Direction.UP -> 270f
}

/** Direction from [from] towards the next segment [to]; wrapped moves span the whole grid. */
private fun directionBetween(from: Position, to: Position, fallback: Direction): Direction {
    val dx = to.x - from.x
    val dy = to.y - from.y
    return when {
        // On a 20-wide grid, going from x 19 to x 0 gives dx −19, which counts as RIGHT because
        // the move wrapped across the edge; when both dx and dy are 0, the fallback is used.
        dx == 1 || dx < -1 -> Direction.RIGHT
        dx == -1 || dx > 1 -> Direction.LEFT
        dy == 1 || dy < -1 -> Direction.DOWN
        dy == -1 || dy > 1 -> Direction.UP
        else -> fallback
    }
}

/**
 * Draws one segment in the chosen skin, with the head (index 0) styled on its own; CHEVRON is
 * drawn pointing right and then rotated about the cell centre to face dir.
 */
private fun DrawScope.drawSegment(
    skin: SnakeSkin, index: Int, p: Position, dir: Direction, cell: Float, ink: Color, screen: Color
) {
    val origin = cellTopLeft(p, cell)
    val c = cellTopLeft(p, cell, 0.5f)
    fun inset(f: Float) = cellTopLeft(p, cell, f)
    val head = index == 0
    when (skin) {
        SnakeSkin.CLASSIC_MATRIX -> {
            drawRect(ink, inset(0.06f), cellSize(cell, 0.06f))
            if (!head) drawRect(screen, inset(0.28f), cellSize(cell, 0.28f), style = Stroke(cell * 0.08f))
        }
        // Even-index segments are solid and odd ones hollow; the head is always solid and carries
        // a centre dot.
        SnakeSkin.STRIPED -> if (head || index % 2 == 0) {
            drawRect(ink, inset(0.06f), cellSize(cell, 0.06f))
            if (head) drawCircle(screen, cell * 0.12f, c)
        } else {
            drawRect(ink, inset(0.12f), cellSize(cell, 0.12f), style = Stroke(cell * 0.14f))
        }
        // The head is a filled triangle whose tip reaches 95% of the cell; a body segment is an
        // open, stroked chevron whose tip reaches 75%.
        SnakeSkin.CHEVRON -> rotate(dir.degrees(), c) {
            val back = if (head) 0.1f else 0.2f
            val path = Path().apply {
                moveTo(origin.x + cell * back, origin.y + cell * 0.1f)
                lineTo(origin.x + cell * (if (head) 0.95f else 0.75f), c.y)
                lineTo(origin.x + cell * back, origin.y + cell * 0.9f)
                if (head) close()
            }
            if (head) drawPath(path, ink) else drawPath(path, ink, style = Stroke(cell * 0.2f))
        }
        SnakeSkin.ROUND_CATERPILLAR -> {
            // The head fills the cell with radius 0.5, and body segments alternate between radius
            // 0.42 and 0.36 by index parity.
            drawCircle(ink, cell * if (head) 0.5f else if (index % 2 == 0) 0.42f else 0.36f, c)
            if (head) {
                // The eyes sit side by side, across the direction of travel, 0.18 cell from the
                // centre: horizontally when moving up or down, vertically when moving left or
                // right.
                val (ex, ey) = when (dir) {
                    Direction.UP, Direction.DOWN -> 0.18f to 0f
                    Direction.LEFT, Direction.RIGHT -> 0f to 0.18f
                }
                drawCircle(screen, cell * 0.09f, Offset(c.x - ex * cell, c.y - ey * cell))
                drawCircle(screen, cell * 0.09f, Offset(c.x + ex * cell, c.y + ey * cell))
            }
        }
    }
}
