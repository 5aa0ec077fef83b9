/*
 * Robolectric tests drive the Compose screen of MainActivity and check both the visible text and
 * the SnakeViewModel's game state. The FreshInstall rule is applied outside the activity rule, and
 * some tests also read a view model back through it. The helpers look up the activity's view model
 * on each access and press the d-pad at fractional offsets. Game ticks are advanced by idling the
 * main looper's shadow clock for set durations instead of waiting in real time.
 */
package com.example.ui

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import com.example.FreshInstall
import com.example.MainActivity
import com.example.game.ChassisTheme
import com.example.game.DPadStyle
import com.example.game.Direction
import com.example.game.GameState
import com.example.game.GameStatus
import com.example.game.Position
import com.example.game.SnakeSkin
import com.example.game.SnakeViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RetroSnakeScreenTest {
    /**
     * A lower order makes this the outer rule, so its setup runs before the activity is launched.
     */
    @get:Rule(order = 0)
    val install = FreshInstall()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A provider on the same activity hands back the stored instance, which is the one the screen
     * uses.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[SnakeViewModel::class.java]
    /**
     * This is read at call time, so each access sees the latest state rather than a stale
     * snapshot.
     */
    private val state get() = viewModel.gameState.value

    /**
     * x and y are fractions of the d-pad's size: (0.5, 0.1) is top-middle and is expected to steer
     * UP, while (0.1, 0.5) is the left edge.
     */
    private fun pressDPad(x: Float, y: Float) =
        rule.onNodeWithTag("dpad").performTouchInput { click(Offset(width * x, height * y)) }

    private fun tap(tag: String) {
        rule.onNodeWithTag(tag).performClick()
        // Lets recomposition and state updates settle before the caller asserts.
        rule.waitForIdle()
    }

    @Test
    fun dPadStartsRunAndStartButtonPausesAndResumes() {
        pressDPad(0.5f, 0.1f)
        assertEquals(GameStatus.PLAYING, state.status)
        assertEquals(Direction.UP, state.direction)
        rule.onNodeWithText("PAUSE").assertExists()

        tap("btn_start_pause")
        assertEquals(GameStatus.PAUSED, state.status)
        rule.onNodeWithText("PAUSED").assertExists()
        tap("btn_start_pause")
        assertEquals(GameStatus.PLAYING, state.status)

        // Idles for one tick of speedMs so the run advances before restart, which is expected to
        // reset to a single segment at the grid centre heading RIGHT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(state.speedMs))
        tap("btn_restart")
        assertEquals(Direction.RIGHT, state.direction)
        assertEquals(listOf(state.gridWidth / 2 to state.gridHeight / 2), state.snake.map { it.x to it.y })
    }

    @Test
    fun discDPadAndSwipeSteer() {
        viewModel.setDPadStyle(DPadStyle.CIRCULAR_DISC)
        rule.waitForIdle()
        pressDPad(0.1f, 0.5f)
        assertEquals(Direction.LEFT, state.direction)

        rule.onNodeWithTag("lcd_playfield").performTouchInput { swipeUp() }
        // The swipe is checked through nextDirection rather than direction.
        assertEquals(Direction.UP, state.nextDirection)
    }

    @Test
    fun headerButtonsOpenDialogsAndToggleSound() {
        tap("btn_sound")
        assertFalse(state.soundEnabled)
        rule.onNodeWithText("SND OFF").assertExists()

        // Settings is dismissed with "SAVE & CLOSE", and the other two dialogs with "CLOSE".
        for ((button, dialog) in listOf(
            "btn_settings" to "settings_dialog",
            "btn_leaderboard" to "leaderboard_dialog",
            "btn_achievements" to "achievements_dialog"
        )) {
            tap(button)
            rule.onNodeWithTag(dialog).assertExists()
            rule.onNodeWithText(if (dialog == "settings_dialog") "SAVE & CLOSE" else "CLOSE").performClick()
            rule.waitForIdle()
            rule.onNodeWithTag(dialog).assertDoesNotExist()
        }
    }

    @Test
    fun settingPickedInDialogChangesScreenAndPersists() {
        tap("btn_settings")
        rule.onNodeWithText("CIRCULAR DISC").performClick()
        rule.onNodeWithText("Cyber Teal").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Cyber Teal").assertIsSelected()
        assertEquals(DPadStyle.CIRCULAR_DISC, state.dPadStyle)

        // Reading through install.viewModel() checks that both choices were stored, with "Cyber
        // Teal" expected to map to CYBER_NEON.
        val fresh = install.viewModel().gameState.value
        assertEquals(DPadStyle.CIRCULAR_DISC, fresh.dPadStyle)
        assertEquals(ChassisTheme.CYBER_NEON, fresh.chassisTheme)
    }

    @Test
    fun finishedRunListedAndClearNeedsConfirm() {
        pressDPad(0.9f, 0.5f)
        // Reflection reaches the private backing flow so the test can place food directly.
        @Suppress("UNCHECKED_CAST")
        val flow = SnakeViewModel::class.java.getDeclaredField("_gameState")
            .apply { isAccessible = true }.get(viewModel) as MutableStateFlow<GameState>
        // Putting food one cell right of the head, which moves right after the press, means the
        // first tick eats it, giving the 10 points listed later.
        flow.update { it.copy(food = Position(it.snake[0].x + 1, it.snake[0].y)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(state.speedMs))
        flow.update { it.copy(food = Position(0, 0)) } // the next apple never lies on the way to the wall
        // Three seconds of ticks are expected to carry the snake into the right wall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(GameStatus.GAME_OVER, state.status)

        tap("btn_leaderboard")
        // Polls for up to 5 s until the finished run appears.
        rule.waitUntil(5000) { rule.onAllNodesWithText("10 PTS").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("CLEAR").performClick()
        // The first CLEAR must not remove anything until it is confirmed.
        rule.onNodeWithText("10 PTS").assertExists()
        rule.onNodeWithText("CONFIRM CLEAR").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("NO RUNS YET").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun unlockedAchievementShowsInItsDialog() {
        viewModel.setSnakeSkin(SnakeSkin.CHEVRON)
        tap("btn_achievements")
        rule.onNodeWithText("1 / 7 UNLOCKED").assertExists()
        rule.onNodeWithText("UNLOCKED").assertExists()
        // Matching is exact, so "1 / 7 UNLOCKED" is not counted: 1 unlocked plus 6 locked makes
        // the 7.
        rule.onAllNodesWithText("LOCKED").assertCountEquals(6)
    }
}
