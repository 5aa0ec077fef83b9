/*
 * A Robolectric UI test that starts MainActivity after a chassis theme was saved. It checks that
 * the theme is loaded, and that an up-arrow key starts a run that then moves. The init block
 * writes the preference before any rule runs, so the activity's ViewModel finds it when created.
 * FreshInstall is rule order 0, which makes it the outer rule around the activity rule.
 */
package com.example

import android.content.Context
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.game.ChassisTheme
import com.example.game.Direction
import com.example.game.GameStatus
import com.example.game.SnakeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Property initializers and init blocks run at construction, before any rule starts. commit
     * writes synchronously, so the value is stored before the activity launches.
     */
    init {
        // A chassis theme saved by an earlier start of the app.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("retro_snake_settings", Context.MODE_PRIVATE)
            .edit().putString("pref_chassis_theme", ChassisTheme.CYBER_NEON.name).commit()
    }

    @get:Rule(order = 0)
    val install = FreshInstall()

    /**
     * Order 1 is inside FreshInstall, so the activity and its ViewModel are torn down first.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun startsInSavedThemeAndArrowKeyStartsRun() {
        // Same owner and default key, so this returns the instance the activity itself uses.
        val viewModel = ViewModelProvider(rule.activity)[SnakeViewModel::class.java]
        rule.onNodeWithTag("retro_snake_screen").assertExists()
        assertEquals(ChassisTheme.CYBER_NEON, viewModel.gameState.value.chassisTheme)
        assertEquals(GameStatus.IDLE, viewModel.gameState.value.status)

        rule.onNodeWithTag("retro_snake_screen").performKeyInput { pressKey(Key.DirectionUp) }
        // Captured after the key press, so the comparison below measures movement made by ticks
        // alone.
        val start = viewModel.gameState.value.snake.first()
        assertEquals(GameStatus.PLAYING, viewModel.gameState.value.status)
        assertEquals(Direction.UP, viewModel.gameState.value.direction)
        // Advances the main looper's virtual clock by 450 ms, which covers at least one 200 ms
        // step at level 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        assertNotEquals(start, viewModel.gameState.value.snake.first())
    }
}
