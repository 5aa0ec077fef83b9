/*
 * Draws the snake game screen and sends all player input to SnakeViewModel. The screen reads two
 * view-model flows: gameState drives the header, playfield, controls, colors and which dialogs are
 * open, and topScores feeds the leaderboard. Input comes from four places: hardware keys, swipes
 * on the playfield, the on-screen controls and the dialog buttons. Each one calls a view-model
 * method and never changes state locally, so the screen redraws only when the view model emits new
 * state. Dialogs open and close through boolean flags in gameState.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.game.Direction
import com.example.game.SnakeViewModel

@Composable
fun RetroSnakeScreen(
    viewModel: SnakeViewModel,
    modifier: Modifier = Modifier
) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes
    // every child that reads gameState.
    val gameState by viewModel.gameState.collectAsStateWithLifecycle()
    // Comes from its own flow, separate from gameState, and only the leaderboard dialog reads it.
    val topScores by viewModel.topScores.collectAsStateWithLifecycle()
    
    val focusRequester = remember { FocusRequester() }
    // Looked up again on every recomposition, so picking a new chassis theme in settings recolors
    // the whole screen on the next state emission.
    val theme = RetroColors.getTheme(gameState.chassisTheme)

    // Focus request on screen start to receive hardware/keyboard keys
    LaunchedEffect(Unit) {
        // Runs once per entry into composition because the key is Unit. It only works because the
        // Scaffold modifier chain attaches this requester ahead of focusable(), so the request
        // reaches the node that owns onKeyEvent.
        focusRequester.requestFocus()
    }

    // The modifier order matters: focusRequester, then focusable, then onKeyEvent. Without
    // focusable() the node could not hold focus, and its key handler would never see hardware key
    // events.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                var consumed = false
                // Key-up events are ignored, so each press calls the view model once rather than
                // twice. Keyboard auto-repeat still sends extra KeyDown events.
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Both arrow keys and WASD map to the same four directions. Any other key
                    // leaves consumed false, so that event passes on to other handlers.
                    when (keyEvent.key) {
                        Key.DirectionUp, Key.W -> {
                            viewModel.onDirectionInput(Direction.UP)
                            consumed = true
                        }
                        Key.DirectionDown, Key.S -> {
                            viewModel.onDirectionInput(Direction.DOWN)
                            consumed = true
                        }
                        Key.DirectionLeft, Key.A -> {
                            viewModel.onDirectionInput(Direction.LEFT)
                            consumed = true
                        }
                        Key.DirectionRight, Key.D -> {
                            viewModel.onDirectionInput(Direction.RIGHT)
                            consumed = true
                        }
                        // Space and the media play/pause key both call the same pause toggle as
                        // the on-screen pause button.
                        Key.Spacebar, Key.MediaPlayPause -> {
                            viewModel.togglePause()
                            consumed = true
                        }
                        // This handler checks no game state before restarting, so Enter restarts
                        // in the middle of a run as well as after a game over.
                        Key.Enter -> {
                            viewModel.restartGame()
                            consumed = true
                        }
                    }
                }
                // Returning true stops the event here, and returning false lets an unhandled key
                // continue to other handlers.
                consumed
            }
            .testTag("retro_snake_screen"),
        containerColor = theme.BackgroundDark,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(theme.BackgroundDark)
                .padding(paddingValues),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header & Score display Panel
            RetroUnifiedHeader(
                gameState = gameState,
                onToggleSound = { viewModel.toggleSound() },
                onToggleVibration = { viewModel.toggleVibration() },
                onShowLeaderboard = { viewModel.setShowLeaderboard(true) },
                onShowAchievements = { viewModel.setShowAchievements(true) },
                onShowSettings = { viewModel.setShowSettings(true) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 2.dp)
            )

            // Main Dynamic Grid LCD Pane
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                // Swipe directions go through the same onDirectionInput entry point as keys and
                // the D-pad, so all three input paths behave the same way.
                RetroLcdPlayfield(
                    gameState = gameState,
                    onGestureSwipe = { dir -> viewModel.onDirectionInput(dir) },
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Virtual D-Pad Control console
            RetroImmersiveControls(
                gameState = gameState,
                onDirectionInput = { dir -> viewModel.onDirectionInput(dir) },
                onPauseToggle = { viewModel.togglePause() },
                onRestart = { viewModel.restartGame() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp)
            )
        }

        // Modal Overlays
        if (gameState.showSettings) {
            // The dialogs are declared after the Column inside the Scaffold content, so they draw
            // over the game. Each one closes only by setting its flag back to false through the
            // view model.
            RetroSettingsDialog(
                gameState = gameState,
                onWallModeChanged = { mode -> viewModel.setWallMode(mode) },
                onMazeTypeChanged = { maze -> viewModel.setMazeType(maze) },
                onGridResolutionChanged = { res -> viewModel.setGridResolution(res) },
                onDPadStyleChanged = { style -> viewModel.setDPadStyle(style) },
                onChassisThemeChanged = { chassisTheme -> viewModel.setChassisTheme(chassisTheme) },
                onSnakeSkinChanged = { skin -> viewModel.setSnakeSkin(skin) },
                onGhostTrailToggled = { enabled -> viewModel.setEnableGhostTrail(enabled) },
                onOpenAchievements = { viewModel.setShowAchievements(true) },
                onDismiss = { viewModel.setShowSettings(false) }
            )
        }

        // Clearing the leaderboard goes through the view model, and the dialog shows the result
        // once topScores emits again.
        if (gameState.showLeaderboard) {
            RetroLeaderboardDialog(
                topScores = topScores,
                chassisTheme = gameState.chassisTheme,
                onDismiss = { viewModel.setShowLeaderboard(false) },
                onClearLeaderboard = { viewModel.clearLeaderboard() }
            )
        }

        // The header and the settings dialog can both open this dialog. Nothing here clears
        // showSettings, so both dialogs can be composed at the same time.
        if (gameState.showAchievements) {
            RetroAchievementsDialog(
                gameState = gameState,
                onDismiss = { viewModel.setShowAchievements(false) }
            )
        }
    }
}
