/*
 * Robolectric tests that drive SnakeViewModel through its public calls and a virtual main-looper
 * clock, checking movement, collisions, scoring, power-ups, settings persistence, the score
 * database and achievements. FreshInstall supplies each ViewModel and resets shared state between
 * tests. Private helpers move time by one tick at the current speedMs, and the set extension
 * writes _gameState directly by reflection to place apples, items or snake bodies. After every
 * placement clean moves the apple to (0,0), so the next random food cannot appear in the snake's
 * path.
 */
package com.example.game

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.FreshInstall
import com.example.data.ScoreRepository
import com.example.data.SnakeDatabase
import com.example.game.AchievementId.*
import com.example.game.ChassisTheme.*
import com.example.game.DPadStyle.*
import com.example.game.Direction.*
import com.example.game.FruitType.*
import com.example.game.GameStatus.*
import com.example.game.GridResolution.*
import com.example.game.MazeType.*
import com.example.game.PowerUpType.*
import com.example.game.SnakeSkin.*
import com.example.game.WallMode.*
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SnakeViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * lazy, so the database singleton is opened only after FreshInstall has reset it for this
     * test.
     */
    private val repo by lazy { ScoreRepository(SnakeDatabase.getDatabase(app).scoreDao()) }

    @get:Rule
    val install = FreshInstall()

    private fun p(x: Int, y: Int) = Position(x, y)
    /**
     * Advances the virtual clock only; real Room threads are not affected.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun <T> get(f: Flow<T>) = runBlocking { f.first() }
    /**
     * Room writes happen on real background threads. Each of up to 300 rounds drains the looper,
     * checks the condition and sleeps 10 ms, about 3 s of real time in all.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(300) { idle(); if (cond()) return; Thread.sleep(10) }
        fail("condition not reached")
    }

    private val SnakeViewModel.s get() = gameState.value
    private val SnakeViewModel.head get() = s.snake.first()
    /**
     * The cell the head will enter next tick, from nextDirection. For example, a head at (10,13)
     * with RIGHT gives (11,13).
     */
    private val SnakeViewModel.ahead
        get() = when (s.nextDirection) {
            UP -> head.copy(y = head.y - 1); DOWN -> head.copy(y = head.y + 1)
            LEFT -> head.copy(x = head.x - 1); RIGHT -> head.copy(x = head.x + 1)
        }
    private fun SnakeViewModel.ach(id: AchievementId) = s.achievements.first { it.id == id }
    /**
     * Uses speedMs at each step, so a tick follows speed changes from levels or power-ups.
     */
    private fun SnakeViewModel.tick(n: Int = 1) = repeat(n) { idle(s.speedMs) }

    /**
     * Writes state past the ViewModel's public API, so it skips whatever checks the ViewModel's
     * own setters apply.
     */
    @Suppress("UNCHECKED_CAST")
    private fun SnakeViewModel.set(f: (GameState) -> GameState) =
        (SnakeViewModel::class.java.getDeclaredField("_gameState").apply { isAccessible = true }
            .get(this) as MutableStateFlow<GameState>).update(f)

    /** Apple parked at (0,0), no bonus items: keeps randomness off the snake's path. */
    private fun SnakeViewModel.clean(food: Position = p(0, 0)) =
        set { it.copy(food = food, bonusFruit = null, powerUpItem = null) }

    /** Starts a run heading [d] from the centre (10,13) of the 20×26 grid. */
    private fun play(d: Direction = RIGHT, vm: SnakeViewModel = install.viewModel()) =
        vm.apply { onDirectionInput(d); clean() }

    /**
     * The apple goes ahead and is eaten in one tick. A second clean then removes whatever new
     * apple the ViewModel placed.
     */
    private fun SnakeViewModel.eat() { clean(ahead); tick(); clean() }
    /**
     * The power-up is placed in the next cell and picked up by the same tick.
     */
    private fun SnakeViewModel.pick(t: PowerUpType) { set { it.copy(powerUpItem = PowerUpItem(ahead, t)) }; tick() }

    /** Lays the snake along row 13 with its head at the right wall and runs into it. */
    private fun SnakeViewModel.crash() {
        // Keeps the current length, with the head at x 19 on the 20-wide grid moving right, so the
        // next tick leaves the grid.
        set { st -> st.copy(snake = List(st.snake.size) { p(19 - it, 13) }, direction = RIGHT, nextDirection = RIGHT) }
        tick()
    }

    /**
     * Traces the default level-1 speed of 200 ms per tick. The first apple scores 10 and grows the
     * snake to 2. The fourth apple is still scored at 10, then level 2 sets 175 ms and apples
     * worth 20, so the total is 40 + 20 = 60.
     */
    @Test
    fun playMovesEatsLevelsUpAndDiesOnSolidWall() {
        val vm = install.viewModel()
        assertEquals(IDLE, vm.s.status)
        play(UP, vm)
        assertEquals(PLAYING, vm.s.status)
        assertEquals(UP, vm.s.direction)
        assertEquals(listOf(p(10, 13)), vm.s.snake)
        idle(199); assertEquals(p(10, 13), vm.head)
        idle(1); assertEquals(listOf(p(10, 12)), vm.s.snake)
        vm.eat()
        assertEquals(listOf(p(10, 11), p(10, 12)), vm.s.snake)
        assertEquals(10, vm.s.score)
        vm.tick(); assertEquals(listOf(p(10, 10), p(10, 11)), vm.s.snake)
        repeat(2) { vm.eat() }
        assertEquals(1, vm.s.level); assertEquals(30, vm.s.score)
        vm.eat() // 4th apple, still scored at level 1
        assertEquals(40, vm.s.score); assertEquals(4, vm.s.foodsEaten)
        assertEquals(2, vm.s.level); assertEquals(175L, vm.s.speedMs)
        idle(174); assertEquals(p(10, 7), vm.head)
        idle(1); assertEquals(p(10, 6), vm.head)
        vm.eat(); assertEquals(60, vm.s.score) // level 2 apple = 20
        vm.crash()
        assertEquals(GAME_OVER, vm.s.status)
        assertEquals(60, vm.s.score); assertEquals(60, vm.s.highScore)
    }

    /**
     * A reversal is checked against the current direction, not the queued one. LEFT after a queued
     * UP would still reverse RIGHT, so UP stays queued.
     */
    @Test
    fun noReversalIntoTheNeck() {
        val vm = play()
        vm.onDirectionInput(LEFT); assertEquals(RIGHT, vm.s.nextDirection)
        vm.tick(); assertEquals(p(11, 13), vm.head)
        vm.onDirectionInput(UP); vm.onDirectionInput(LEFT) // both within one tick
        assertEquals(UP, vm.s.nextDirection)
        vm.tick(); assertEquals(p(11, 12), vm.head)
    }

    @Test
    fun obstacleAndSelfCollisionEndTheRun() {
        play().apply { set { it.copy(obstacles = listOf(p(11, 13))) }; tick(); assertEquals(GAME_OVER, s.status) }
        // The head enters (11,13), which is a body cell but not the tail, so the run ends.
        // dropLast makes (11,13) the tail, which moves away on the same tick.
        val coil = listOf(p(10, 13), p(10, 14), p(11, 14), p(11, 13), p(11, 12))
        play().apply { set { it.copy(snake = coil) }; tick(); assertEquals(GAME_OVER, s.status) }
        // the cell the tail leaves this tick is free
        play().apply {
            set { it.copy(snake = coil.dropLast(1)) }; tick()
            assertEquals(PLAYING, s.status); assertEquals(p(11, 13), head)
        }
    }

    @Test
    fun pauseResumeRestartAndPanelsPause() {
        val vm = play()
        vm.togglePause(); assertEquals(PAUSED, vm.s.status)
        idle(1000); assertEquals(p(10, 13), vm.head)
        vm.togglePause(); assertEquals(PLAYING, vm.s.status)
        vm.tick(); assertEquals(p(11, 13), vm.head)
        // A direction key while paused resumes the run without turning: nextDirection stays RIGHT.
        vm.togglePause(); vm.onDirectionInput(UP)
        assertEquals(PLAYING, vm.s.status); assertEquals(RIGHT, vm.s.nextDirection)
        vm.eat(); vm.crash()
        vm.restartGame()
        assertEquals(PLAYING, vm.s.status); assertEquals(0, vm.s.score)
        assertEquals(listOf(p(10, 13)), vm.s.snake)
        // Opening any panel pauses the run, and closing it does not resume it; only togglePause
        // does.
        for (show in listOf<(Boolean) -> Unit>(vm::setShowSettings, vm::setShowLeaderboard, vm::setShowAchievements)) {
            show(true); assertEquals(PAUSED, vm.s.status)
            show(false); assertEquals(PAUSED, vm.s.status)
            vm.togglePause(); assertEquals(PLAYING, vm.s.status)
        }
    }

    @Test
    fun passThroughWrapsToOppositeEdge() {
        // (19,13) moving right wraps to (0,13), and (3,0) moving up wraps to (3,25). Each wrap
        // counts in wallWrapsThisRun.
        val vm = play(vm = install.viewModel().apply { setWallMode(PASS_THROUGH) })
        vm.set { it.copy(snake = listOf(p(19, 13))) }; vm.tick()
        assertEquals(p(0, 13), vm.head); assertEquals(1, vm.s.wallWrapsThisRun)
        vm.onDirectionInput(UP); vm.set { it.copy(snake = listOf(p(3, 0))) }; vm.tick()
        assertEquals(p(3, 25), vm.head); assertEquals(2, vm.s.wallWrapsThisRun)
        assertEquals(PLAYING, vm.s.status)
    }

    @Test
    fun bonusFruitAndTimedPowerUps() {
        val vm = play()
        // Cherry adds 50 and star adds 100 to reach 150. Bonus fruit does not grow the snake.
        vm.set { it.copy(bonusFruit = BonusFruit(vm.ahead, BONUS_CHERRY)) }; vm.tick()
        assertEquals(50, vm.s.score); assertNull(vm.s.bonusFruit); assertEquals(1, vm.s.snake.size)
        vm.set { it.copy(bonusFruit = BonusFruit(vm.ahead, BONUS_STAR)) }; vm.tick()
        assertEquals(150, vm.s.score)
        // SLOW_MO lasts 45 ticks at 310 ms. When the last tick runs out, the power-up drops back
        // to NONE and the level-1 speed of 200 ms.
        vm.pick(SLOW_MO)
        assertEquals(SLOW_MO, vm.s.activePowerUp); assertEquals(45, vm.s.powerUpTicksRemaining)
        assertEquals(310L, vm.s.speedMs)
        vm.tick(); assertEquals(44, vm.s.powerUpTicksRemaining)
        vm.set { it.copy(powerUpTicksRemaining = 1) }; vm.tick()
        assertEquals(NONE, vm.s.activePowerUp); assertEquals(200L, vm.s.speedMs)
        vm.pick(DOUBLE_SCORE); vm.eat()
        assertEquals(170, vm.s.score) // 150 + 2 × 10
        // TAIL_TRIMMER halves length, so 6 becomes 3. With 4 cells, the pickup tick and the trim
        // leave 2, and length never goes below 2.
        vm.set { it.copy(snake = List(6) { i -> p(10 - i, 13) }) }; vm.pick(TAIL_TRIMMER)
        assertEquals(listOf(p(11, 13), p(10, 13), p(9, 13)), vm.s.snake) // 6 → 3
        assertTrue(vm.ach(POWER_CHARGED).unlocked) // third power-up this run
        vm.set { it.copy(snake = List(4) { i -> p(11 - i, 13) }) }; vm.pick(TAIL_TRIMMER)
        assertEquals(2, vm.s.snake.size) // never below 2
    }

    @Test
    fun mazeAndGridChangesRestartRunningOrPausedRun() {
        val vm = install.viewModel()
        // A maze change while idle rebuilds the obstacles without starting a run. While running or
        // paused, a change restarts at the grid centre and resumes play.
        vm.setMazeType(CENTER_BLOCKS)
        assertEquals(IDLE, vm.s.status); assertEquals(36, vm.s.obstacles.size)
        play(vm = vm); vm.tick(2)
        vm.setMazeType(CORRIDORS)
        assertEquals(PLAYING, vm.s.status); assertEquals(listOf(p(10, 13)), vm.s.snake)
        assertEquals(32, vm.s.obstacles.size); assertTrue(p(14, 20) in vm.s.obstacles)
        vm.togglePause(); vm.setGridResolution(POCKET_RETRO)
        assertEquals(PLAYING, vm.s.status)
        // POCKET_RETRO is 16×22, so the centre start becomes (8,11) and the maze obstacles are
        // laid out again for the smaller grid.
        assertEquals(16 to 22, vm.s.gridWidth to vm.s.gridHeight)
        assertEquals(listOf(p(8, 11)), vm.s.snake)
        assertTrue(p(10, 16) in vm.s.obstacles); assertFalse(p(14, 20) in vm.s.obstacles)
    }

    @Test
    fun settingsPersistIntoNewViewModel() {
        // Every setter runs on one ViewModel. The second ViewModel below reads them back from
        // storage, including the derived 24×32 grid.
        install.viewModel().apply {
            setWallMode(PASS_THROUGH); setMazeType(GATES); setGridResolution(HIGH_DENSITY)
            setDPadStyle(CIRCULAR_DISC); setChassisTheme(DMG_RETRO); setSnakeSkin(CHEVRON)
            setEnableGhostTrail(false); toggleSound(); toggleVibration()
        }
        val s = install.viewModel().s
        assertEquals(
            listOf(PASS_THROUGH, GATES, HIGH_DENSITY, 24, 32, CIRCULAR_DISC, DMG_RETRO, CHEVRON, false, false, false),
            listOf(s.wallMode, s.mazeType, s.resolution, s.gridWidth, s.gridHeight, s.dPadStyle,
                s.chassisTheme, s.snakeSkin, s.enableGhostTrail, s.soundEnabled, s.vibrationEnabled)
        )
        assertTrue(p(18, 27) in s.obstacles) // GATES laid out for 24×32
    }

    @Test
    fun gameOverStoresScoredRunsBestFirstAndClearEmpties() {
        // A zero score is not stored, so only the 10- and 30-point runs appear. The collector
        // launched next keeps topScores updating for the waits.
        val vm = play().apply { crash() } // score 0: not stored
        vm.viewModelScope.launch { vm.topScores.collect {} }
        play(vm = vm).apply { eat(); crash() }
        play(vm = vm).apply { repeat(3) { eat() }; crash() }
        waitFor { vm.topScores.value.size == 2 }
        assertEquals(listOf(30, 10), vm.topScores.value.map { it.score })
        assertEquals(listOf(1, 3), vm.topScores.value.first().run { listOf(level, foodsEaten) })
        assertEquals(2, get(repo.totalGames)); assertEquals(4, get(repo.totalFoods))
        val next = install.viewModel()
        waitFor { next.s.highScore == 30 }
        next.clearLeaderboard()
        waitFor { vm.topScores.value.isEmpty() }
        assertEquals(0, get(repo.totalGames)); assertNull(get(repo.highScore))
        // Clearing the database does not lower the high score already loaded into memory.
        assertEquals(30, next.s.highScore) // in-memory best is never lowered
    }

    @Test
    fun daoOrdersBestFirstAndTotalsCount() {
        assertNull(get(repo.highScore)); assertEquals(0, get(repo.totalGames)); assertNull(get(repo.totalFoods))
        runBlocking {
            // recordScore returns -1 for a zero score, while it has no row to insert.
            assertEquals(-1L, repo.recordScore(0, 1, 0))
            listOf(20 to 2, 50 to 5, 30 to 3).forEach { (sc, f) -> repo.recordScore(sc, 1, f) }
        }
        assertEquals(listOf(50, 30, 20), get(repo.topScores).map { it.score })
        assertEquals(50, get(repo.highScore)); assertEquals(3, get(repo.totalGames)); assertEquals(10, get(repo.totalFoods))
    }

    @Test
    fun achievementsUnlockOnceShowBannerAndPersist() {
        val vm = install.viewModel()
        vm.setChassisTheme(BRICK_YELLOW)
        val t = vm.ach(CHAMELEON).unlockedAt!!
        assertTrue(vm.ach(CHAMELEON).unlocked); assertEquals(CHAMELEON, vm.s.lastUnlockedAchievement)
        idle(2999); assertEquals(CHAMELEON, vm.s.lastUnlockedAchievement)
        idle(1); assertNull(vm.s.lastUnlockedAchievement)
        idle(5000); vm.setSnakeSkin(STRIPED)
        assertEquals(t, vm.ach(CHAMELEON).unlockedAt); assertNull(vm.s.lastUnlockedAchievement)
        // A score of 95 plus one 10-point apple reaches 105, which unlocks CENTURION.
        play(vm = vm).set { it.copy(score = 95) }; vm.eat()
        assertEquals(CENTURION, vm.s.lastUnlockedAchievement)
        assertTrue(vm.ach(CENTURION).unlockedAt!! > t)
        vm.dismissAchievementBanner(); assertNull(vm.s.lastUnlockedAchievement)
        val next = install.viewModel()
        assertEquals(Achievement(CHAMELEON, true, t), next.ach(CHAMELEON))
        assertEquals(vm.ach(CENTURION), next.ach(CENTURION))
        assertFalse(next.ach(APPLE_GLUTTON).unlocked)
    }

    @Test
    fun recordRunBecomesGhostTrailOnlyWhileEnabled() {
        val vm = play().apply { repeat(2) { eat() }; crash() }
        val best = vm.s.snake
        assertEquals(3, best.size); assertEquals(best, vm.s.ghostTrail)
        play(vm = vm); assertEquals(best, vm.s.ghostTrail)
        vm.setEnableGhostTrail(false); vm.restartGame()
        assertEquals(emptyList<Position>(), vm.s.ghostTrail)
    }
}
