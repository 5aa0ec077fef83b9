/*
 * Runs a grid snake game for an Android screen, holding all display and play state in one
 * StateFlow that the UI observes. Input and settings methods change that state, and startGame
 * resets the board and starts launchGameLoop, which calls tick at the state's speedMs interval
 * while the status is PLAYING. Each tick moves the head, checks walls, obstacles and the body,
 * counts down timed items, handles eating and spawning, and then writes one state update.
 * handleGameOver stops the loop, keeps a ghost trail and stores the finished score through the
 * repository, while checkAchievement saves unlocks and shows a banner that clears itself.
 */
package com.example.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.RetroSoundManager
import com.example.audio.RetroVibrationManager
import com.example.data.GameSettingsManager
import com.example.data.ScoreEntity
import com.example.data.ScoreRepository
import com.example.data.SnakeDatabase
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Property initializers and the init block run in declaration order, so settingsManager must come
 * before the managers and _gameState that read it, and _gameState must exist before init starts
 * collecting into it.
 */
class SnakeViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsManager = GameSettingsManager(application)
    /**
     * Starts muted or unmuted from the saved sound setting, so the first click already obeys it.
     */
    val soundManager = RetroSoundManager(application).apply {
        setMuted(!settingsManager.soundEnabled)
    }
    val vibrationManager = RetroVibrationManager(application).apply {
        setVibrationEnabled(settingsManager.vibrationEnabled)
    }

    /**
     * Initial state is built from saved settings, with obstacles for the saved maze and grid;
     * generateObstacles reads no fields, so calling it during construction works.
     */
    private val _gameState = MutableStateFlow(
        GameState(
            wallMode = settingsManager.wallMode,
            resolution = settingsManager.gridResolution,
            gridWidth = settingsManager.gridResolution.width,
            gridHeight = settingsManager.gridResolution.height,
            mazeType = settingsManager.mazeType,
            dPadStyle = settingsManager.dPadStyle,
            chassisTheme = settingsManager.chassisTheme,
            snakeSkin = settingsManager.snakeSkin,
            soundEnabled = settingsManager.soundEnabled,
            vibrationEnabled = settingsManager.vibrationEnabled,
            enableGhostTrail = settingsManager.enableGhostTrail,
            achievements = settingsManager.loadAchievements(),
            obstacles = generateObstacles(
                settingsManager.mazeType,
                settingsManager.gridResolution.width,
                settingsManager.gridResolution.height
            ),
            isBooting = false,
            bootProgress = 1.0f
        )
    )
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    /**
     * Assigned in init because it needs the database DAO.
     */
    private val repository: ScoreRepository
    /**
     * WhileSubscribed(5000) keeps the database flow running for five seconds after the last
     * collector leaves, so a brief screen change does not restart the query.
     */
    val topScores: StateFlow<List<ScoreEntity>>
    val storedHighScore: StateFlow<Int?>
    
    /**
     * Holds the only running loop; every start path cancels it first, so two loops never tick the
     * same state.
     */
    private var gameLoopJob: Job? = null
    /**
     * Timer that clears lastUnlockedAchievement; replaced on each new unlock.
     */
    private var achievementToastJob: Job? = null
    /**
     * Body of the best recent run, kept only in memory, so it is lost when the ViewModel is
     * cleared.
     */
    private var recordedBestRun: List<Position> = emptyList()

    fun skipBoot() {
        _gameState.update { it.copy(isBooting = false, bootProgress = 1.0f) }
    }

    init {
        val dao = SnakeDatabase.getDatabase(application).scoreDao()
        repository = ScoreRepository(dao)
        topScores = repository.topScores.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        storedHighScore = repository.highScore.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

        // Merges the stored best into the in-memory highScore with maxOf, so a lower database
        // value or null (read as 0) never lowers a record set in this session.
        viewModelScope.launch {
            repository.highScore.collect { maxScore ->
                val highest = maxScore ?: 0
                _gameState.update { state ->
                    state.copy(
                        highScore = maxOf(state.highScore, highest)
                    )
                }
            }
        }
    }

    /**
     * Turns an arrow press into a start, a resume or a queued turn depending on status; while
     * booting, any press only skips the boot.
     */
    fun onDirectionInput(newDirection: Direction) {
        val currentState = _gameState.value
        if (currentState.isBooting) {
            skipBoot()
            return
        }
        
        soundManager.playClick()
        vibrationManager.vibrateClick()
        
        when (currentState.status) {
            GameStatus.IDLE, GameStatus.GAME_OVER -> {
                // Start or restart game by accepting the arrow key input direction immediately
                startGame(newDirection)
            }
            GameStatus.PAUSED -> {
                // A direction press while paused only resumes; the direction itself is ignored
                resumeGame()
            }
            // Checks against both direction and nextDirection: if the snake moves RIGHT and UP was
            // queued this tick, a following LEFT is rejected.
            GameStatus.PLAYING -> {
                // Prevent reversing immediately in direct opposition to current direction
                if (!currentState.direction.isOpposite(newDirection) && !currentState.nextDirection.isOpposite(newDirection)) {
                    // Only queues the turn; tick applies it on its next step and copies it into
                    // direction.
                    _gameState.update { it.copy(nextDirection = newDirection) }
                }
            }
        }
    }

    fun setWallMode(mode: WallMode) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        settingsManager.wallMode = mode
        _gameState.update { it.copy(wallMode = mode) }
    }

    /**
     * Obstacles are rebuilt for the new size, and a run in progress is restarted because its cells
     * may lie outside the new bounds.
     */
    fun setGridResolution(resolution: GridResolution) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        settingsManager.gridResolution = resolution
        val obs = generateObstacles(_gameState.value.mazeType, resolution.width, resolution.height)
        _gameState.update { 
            it.copy(
                resolution = resolution, 
                gridWidth = resolution.width, 
                gridHeight = resolution.height,
                obstacles = obs
            ) 
        }
        if (_gameState.value.status == GameStatus.PLAYING || _gameState.value.status == GameStatus.PAUSED) {
            startGame()
        }
    }

    /**
     * Same restart rule as setGridResolution, since the snake could now sit inside a new wall.
     */
    fun setMazeType(maze: MazeType) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        settingsManager.mazeType = maze
        val obs = generateObstacles(maze, _gameState.value.gridWidth, _gameState.value.gridHeight)
        _gameState.update { it.copy(mazeType = maze, obstacles = obs) }
        if (_gameState.value.status == GameStatus.PLAYING || _gameState.value.status == GameStatus.PAUSED) {
            startGame()
        }
    }

    fun setDPadStyle(style: DPadStyle) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        settingsManager.dPadStyle = style
        _gameState.update { it.copy(dPadStyle = style) }
    }

    fun setChassisTheme(theme: ChassisTheme) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        settingsManager.chassisTheme = theme
        _gameState.update { it.copy(chassisTheme = theme) }
        // Changing the chassis theme or snake skin both attempt the same achievement;
        // checkAchievement ignores repeats.
        checkAchievement(AchievementId.CHAMELEON)
    }
    
    fun setSnakeSkin(skin: SnakeSkin) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        settingsManager.snakeSkin = skin
        _gameState.update { it.copy(snakeSkin = skin) }
        checkAchievement(AchievementId.CHAMELEON)
    }

    fun setEnableGhostTrail(enable: Boolean) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        settingsManager.enableGhostTrail = enable
        _gameState.update { it.copy(enableGhostTrail = enable) }
    }

    /**
     * Opening the panel pauses an active run; closing it does not resume, so the player resumes by
     * input.
     */
    fun setShowSettings(show: Boolean) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        if (show && _gameState.value.status == GameStatus.PLAYING) {
            pauseGame()
        }
        _gameState.update { it.copy(showSettings = show) }
    }

    fun setShowAchievements(show: Boolean) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        if (show && _gameState.value.status == GameStatus.PLAYING) {
            pauseGame()
        }
        _gameState.update { it.copy(showAchievements = show) }
    }

    /**
     * Clears the banner at once; the pending toast job then just sets null again.
     */
    fun dismissAchievementBanner() {
        _gameState.update { it.copy(lastUnlockedAchievement = null) }
    }

    /**
     * Resets one run while keeping highScore, settings and achievements; the default direction
     * RIGHT is used by restart, pause toggle and settings changes.
     */
    fun startGame(initialDirection: Direction = Direction.RIGHT) {
        // Both jobs are cancelled so an old loop or banner timer cannot act on the new run.
        gameLoopJob?.cancel()
        achievementToastJob?.cancel()
        val current = _gameState.value
        val obstacles = generateObstacles(current.mazeType, current.gridWidth, current.gridHeight)
        // One-cell snake at the grid center, e.g. (10, 10) on a 20 by 20 grid; integer division
        // rounds odd sizes down.
        val centerStart = listOf(
            Position(current.gridWidth / 2, current.gridHeight / 2)
        )
        val initialFood = spawnFood(centerStart, obstacles, current.gridWidth, current.gridHeight)
        // The saved run is shown only when the player has the ghost trail enabled.
        val ghostTrail = if (current.enableGhostTrail && recordedBestRun.isNotEmpty()) recordedBestRun else emptyList()
        
        _gameState.update {
            it.copy(
                snake = centerStart,
                tail = null,
                food = initialFood,
                bonusFruit = null,
                powerUpItem = null,
                activePowerUp = PowerUpType.NONE,
                powerUpTicksRemaining = 0,
                ghostTrail = ghostTrail,
                direction = initialDirection,
                nextDirection = initialDirection,
                status = GameStatus.PLAYING,
                score = 0,
                level = 1,
                foodsEaten = 0,
                wallWrapsThisRun = 0,
                powerUpsCollectedThisRun = 0,
                isNewHighScore = false,
                obstacles = obstacles,
                lastUnlockedAchievement = null
            )
        }
        // Status is already PLAYING here, which the loop condition requires.
        launchGameLoop()
    }

    fun restartGame() {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        startGame()
    }

    /**
     * Doubles as a start button when no run is active.
     */
    fun togglePause() {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        val state = _gameState.value
        if (state.status == GameStatus.PLAYING) {
            pauseGame()
        } else if (state.status == GameStatus.PAUSED) {
            resumeGame()
        } else if (state.status == GameStatus.IDLE || state.status == GameStatus.GAME_OVER) {
            startGame()
        }
    }

    /**
     * Cancelling the job is what stops ticks; the status change alone would only stop the loop
     * after its current delay.
     */
    fun pauseGame() {
        gameLoopJob?.cancel()
        _gameState.update { it.copy(status = GameStatus.PAUSED) }
    }

    /**
     * Ignored unless paused, so a second resume cannot start a second loop.
     */
    fun resumeGame() {
        if (_gameState.value.status == GameStatus.PAUSED) {
            _gameState.update { it.copy(status = GameStatus.PLAYING) }
            launchGameLoop()
        }
    }

    /**
     * The click is played after unmuting, so turning sound on gives audible feedback and turning
     * it off stays silent.
     */
    fun toggleSound() {
        _gameState.update { state ->
            val newEnabled = !state.soundEnabled
            soundManager.setMuted(!newEnabled)
            settingsManager.soundEnabled = newEnabled
            if (newEnabled) {
                soundManager.playClick()
                vibrationManager.vibrateClick()
            }
            state.copy(soundEnabled = newEnabled)
        }
    }

    /**
     * Mirrors toggleSound for vibration, so enabling it gives an immediate click pulse.
     */
    fun toggleVibration() {
        _gameState.update { state ->
            val newEnabled = !state.vibrationEnabled
            vibrationManager.setVibrationEnabled(newEnabled)
            settingsManager.vibrationEnabled = newEnabled
            if (newEnabled) {
                soundManager.playClick()
                vibrationManager.vibrateClick()
            }
            state.copy(vibrationEnabled = newEnabled)
        }
    }

    fun setShowLeaderboard(show: Boolean) {
        soundManager.playClick()
        vibrationManager.vibrateClick()
        if (show && _gameState.value.status == GameStatus.PLAYING) {
            pauseGame()
        }
        _gameState.update { it.copy(showLeaderboard = show) }
    }

    /**
     * Deletes stored history; topScores and storedHighScore update when the repository flows emit,
     * while the in-memory highScore keeps its larger value.
     */
    fun clearLeaderboard() {
        viewModelScope.launch {
            repository.clearHistory()
        }
    }

    /**
     * Starts the ticking coroutine; any earlier loop is cancelled first.
     */
    private fun launchGameLoop() {
        gameLoopJob?.cancel()
        gameLoopJob = viewModelScope.launch {
            while (isActive && _gameState.value.status == GameStatus.PLAYING) {
                // speedMs is read again each iteration, so a level change takes effect on the next
                // wait.
                delay(_gameState.value.speedMs)
                // Status is checked again after the wait because a pause, game over or settings
                // change can happen during the delay.
                if (_gameState.value.status == GameStatus.PLAYING) {
                    tick()
                }
            }
        }
    }

    /**
     * Advances the game by one step from the current state snapshot, then ends with a single
     * update or a game over; the snake list is assumed to be non-empty, with its head first.
     */
    private fun tick() {
        val state = _gameState.value
        // Uses the queued turn, which becomes the committed direction at the end of the tick.
        val currentDir = state.nextDirection
        val head = state.snake.first()
        // Kept so a plain move can publish the vacated cell as tail.
        val tail = state.snake.last()

        var nextX = when (currentDir) {
            Direction.RIGHT -> head.x + 1
            Direction.LEFT -> head.x - 1
            else -> head.x
        }
        var nextY = when (currentDir) {
            Direction.DOWN -> head.y + 1
            Direction.UP -> head.y - 1
            else -> head.y
        }

        var wallWrapped = false

        // In PASS_THROUGH mode leaving one edge enters the opposite one: on a 20-wide grid, x = -1
        // becomes 19 and x = 20 becomes 0.
        if (state.wallMode == WallMode.PASS_THROUGH) {
            if (nextX < 0) {
                nextX = state.gridWidth - 1
                wallWrapped = true
            } else if (nextX >= state.gridWidth) {
                nextX = 0
                wallWrapped = true
            }
            if (nextY < 0) {
                nextY = state.gridHeight - 1
                wallWrapped = true
            } else if (nextY >= state.gridHeight) {
                nextY = 0
                wallWrapped = true
            }
        } else {
            // In any other wall mode, stepping outside the grid ends the game before any item or
            // score is processed.
            if (nextX < 0 || nextX >= state.gridWidth || nextY < 0 || nextY >= state.gridHeight) {
                handleGameOver()
                return
            }
        }

        val nextHead = Position(nextX, nextY)

        // Check if hit obstacle
        if (state.obstacles.contains(nextHead)) {
            handleGameOver()
            return
        }

        // One step can wrap only once, so the count rises by at most one per tick; ten wraps in a
        // run unlock the achievement.
        val updatedWrapsCount = if (wallWrapped) state.wallWrapsThisRun + 1 else state.wallWrapsThisRun
        if (updatedWrapsCount >= 10) {
            checkAchievement(AchievementId.WRAP_WIZARD)
        }

        // Process Bonus Fruit lifetime countdown
        var newBonusFruit = state.bonusFruit?.let { fruit ->
            val newDuration = fruit.durationTicks - 1
            // Lifetime drops before the eat check, so a fruit with 1 tick left vanishes this tick
            // and cannot be eaten on it.
            if (newDuration <= 0) null else fruit.copy(durationTicks = newDuration)
        }

        // Process Power-Up item lifetime
        var newPowerUpItem = state.powerUpItem?.let { item ->
            val newDuration = item.durationTicks - 1
            // Same rule for a power-up item lying on the board, as opposed to an active effect.
            if (newDuration <= 0) null else item.copy(durationTicks = newDuration)
        }

        // Process active power-up effect remaining duration
        var newActivePowerUp = state.activePowerUp
        var newPowerUpTicksRemaining = state.powerUpTicksRemaining
        // The active effect is counted down before a pickup, so a power-up collected this tick
        // keeps its full 45 ticks.
        if (newActivePowerUp != PowerUpType.NONE && newPowerUpTicksRemaining > 0) {
            newPowerUpTicksRemaining--
            if (newPowerUpTicksRemaining <= 0) {
                newActivePowerUp = PowerUpType.NONE
            }
        }

        var updatedPowerUpsCount = state.powerUpsCollectedThisRun
        // Body that later steps extend; it changes only if a trimmer is eaten.
        var updatedBodyAtHead = state.snake

        // Check Power-Up eaten
        if (newPowerUpItem != null && nextHead == newPowerUpItem.position) {
            soundManager.playPowerUp()
            vibrationManager.vibrateEat()
            updatedPowerUpsCount++
            newActivePowerUp = newPowerUpItem.type
            // A new pickup replaces any active effect and restarts its duration.
            newPowerUpTicksRemaining = 45 // Lasts exactly 45 ticks
            
            if (newPowerUpItem.type == PowerUpType.TAIL_TRIMMER) {
                val currentSnake = state.snake
                if (currentSnake.size > 2) {
                    // Never trims below two cells: size 4 drops 2 to reach 2, size 10 drops 3, and
                    // size 2 or smaller is left unchanged.
                    val trimCount = min(3, currentSnake.size - 2)
                    updatedBodyAtHead = currentSnake.dropLast(trimCount)
                }
            }

            newPowerUpItem = null
            // Three pickups in one run unlock the achievement.
            if (updatedPowerUpsCount >= 3) {
                checkAchievement(AchievementId.POWER_CHARGED)
            }
        }

        // Trimmed body list (snake shrank) for collision self-check, but don't forget food growth check!
        val collisionBody = if (nextHead == state.food) updatedBodyAtHead else updatedBodyAtHead.dropLast(1)
        // When no apple is eaten the last cell will be vacated, so the head may move into it; when
        // eating, the whole body counts because nothing is dropped.
        if (collisionBody.contains(nextHead)) {
            handleGameOver()
            return
        }

        var scoreBonus = 0

        // Check Bonus Fruit eaten
        if (newBonusFruit != null && nextHead == newBonusFruit.position) {
            // A star is worth 100 and a cherry 50, doubled under DOUBLE_SCORE.
            val baseBonus = if (newBonusFruit.type == FruitType.BONUS_STAR) 100 else 50
            scoreBonus = if (newActivePowerUp == PowerUpType.DOUBLE_SCORE) baseBonus * 2 else baseBonus
            soundManager.playBonusEat()
            vibrationManager.vibrateEat()
            newBonusFruit = null // Eaten!
        }

        // Do movement / grow
        if (nextHead == state.food) {
            // Snake ate apple! Grow tail (don't drop tail)
            val newSnakeBody = listOf(nextHead) + updatedBodyAtHead
            // Apple value scales with level: level 3 gives 30, or 60 doubled; a star eaten with
            // DOUBLE_SCORE on the same tick would add 200 more.
            val baseApplePoint = state.level * 10
            val pointsEarned = if (newActivePowerUp == PowerUpType.DOUBLE_SCORE) baseApplePoint * 2 else baseApplePoint
            
            val newScore = state.score + pointsEarned + scoreBonus
            val newFoodsCount = state.foodsEaten + 1
            
            // Speed/Level up every 4 apples eaten
            val newLevel = min(10, (newFoodsCount / 4) + 1)
            // Level is foodsEaten / 4 + 1 capped at 10: 4 apples give level 2, 39 give 10, and 44
            // still give 10.
            val isLevelingUp = newLevel > state.level
            
            // highScore is raised during play, so the record and the fanfare are decided here
            // rather than at game over.
            val isBroken = newScore > state.highScore
            val finalHighScore = if (isBroken) newScore else state.highScore
            // The fanfare plays only on the first tick that passes the record; later gains in the
            // same run use the ordinary sounds.
            val showFanfare = isBroken && !state.isNewHighScore

            // Play appropriate audio/haptic feedback
            if (showFanfare) {
                soundManager.playFanfare()
            } else {
                if (isLevelingUp) {
                    soundManager.playLevelUp()
                    vibrationManager.vibrateLevelUp()
                } else {
                    soundManager.playEat()
                    vibrationManager.vibrateEat()
                }
            }

            // Spawn next apple safely
            val nextFood = spawnFood(newSnakeBody, state.obstacles, state.gridWidth, state.gridHeight)

            // Random Bonus Fruit Spawn chance when eating 5th, 10th, 15th... apple (and no fruit active)
            var spawnedBonusFruitResult = newBonusFruit
            // Eligible on every fifth apple, with a 75% chance, only when no bonus fruit remains.
            if (spawnedBonusFruitResult == null && newFoodsCount % 5 == 0 && kotlin.random.Random.nextFloat() < 0.75f) {
                // Chosen from free cells other than the new apple; null leaves no fruit when the
                // grid is full.
                val bonusPos = spawnBonusFruit(newSnakeBody, state.obstacles, nextFood, state.gridWidth, state.gridHeight)
                if (bonusPos != null) {
                    val type = if (kotlin.random.Random.nextBoolean()) FruitType.BONUS_CHERRY else FruitType.BONUS_STAR
                    spawnedBonusFruitResult = BonusFruit(bonusPos, type, durationTicks = 35, maxDurationTicks = 35)
                }
            }

            // Random Power-Up Spawn chance on every 4th food eaten (and no power-up item active)
            var spawnedPowerUpResult = newPowerUpItem
            // Eligible on every fourth apple with a 65% chance; on the 20th apple both a fruit and
            // a power-up may spawn.
            if (spawnedPowerUpResult == null && newFoodsCount >= 3 && newFoodsCount % 4 == 0 && kotlin.random.Random.nextFloat() < 0.65f) {
                // Excludes the bonus fruit spawned just above, so the two never share a cell.
                val puPos = spawnPowerUpPos(newSnakeBody, state.obstacles, nextFood, spawnedBonusFruitResult?.position, state.gridWidth, state.gridHeight)
                if (puPos != null) {
                    val types = listOf(PowerUpType.SLOW_MO, PowerUpType.DOUBLE_SCORE, PowerUpType.TAIL_TRIMMER)
                    val randomType = types[kotlin.random.Random.nextInt(types.size)]
                    spawnedPowerUpResult = PowerUpItem(puPos, randomType, durationTicks = 40, maxDurationTicks = 40)
                }
            }

            // Each threshold check runs on every apple, and checkAchievement returns early once
            // the achievement is unlocked.
            if (newScore >= 100) checkAchievement(AchievementId.CENTURION)
            if (newFoodsCount >= 25) checkAchievement(AchievementId.APPLE_GLUTTON)
            if (newLevel >= 5) checkAchievement(AchievementId.SPEED_RUNNER)
            // Maze survival counts only on boards with obstacles.
            if (newScore >= 40 && state.mazeType != MazeType.OPEN_ARENA) {
                checkAchievement(AchievementId.MAZE_SURVIVOR)
            }

            // Built from current rather than state, so achievement changes written by
            // checkAchievement during this tick are kept.
            _gameState.update { current ->
                current.copy(
                    snake = newSnakeBody,
                    tail = null,
                    food = nextFood,
                    bonusFruit = spawnedBonusFruitResult,
                    powerUpItem = spawnedPowerUpResult,
                    activePowerUp = newActivePowerUp,
                    powerUpTicksRemaining = newPowerUpTicksRemaining,
                    direction = currentDir,
                    score = newScore,
                    highScore = finalHighScore,
                    level = newLevel,
                    foodsEaten = newFoodsCount,
                    wallWrapsThisRun = updatedWrapsCount,
                    powerUpsCollectedThisRun = updatedPowerUpsCount,
                    isNewHighScore = current.isNewHighScore || isBroken
                )
            }
        } else {
            // Regular move (point towards head, drop tail)
            val newSnakeBody = listOf(nextHead) + updatedBodyAtHead.dropLast(1)
            // Without an apple, only bonus fruit points are added, and tail keeps the vacated
            // cell. Those points may pass highScore too, with the same fanfare as an apple.
            val newScore = state.score + scoreBonus
            // Only bonus fruit can raise the score on a move without an apple.
            val isBroken = newScore > state.highScore
            if (isBroken && !state.isNewHighScore) soundManager.playFanfare()

            // Unlike the apple branch, food and level are left unchanged here.
            _gameState.update { current ->
                current.copy(
                    snake = newSnakeBody,
                    tail = tail,
                    bonusFruit = newBonusFruit,
                    powerUpItem = newPowerUpItem,
                    activePowerUp = newActivePowerUp,
                    powerUpTicksRemaining = newPowerUpTicksRemaining,
                    direction = currentDir,
                    score = newScore,
                    highScore = if (isBroken) newScore else current.highScore,
                    wallWrapsThisRun = updatedWrapsCount,
                    powerUpsCollectedThisRun = updatedPowerUpsCount,
                    isNewHighScore = current.isNewHighScore || isBroken
                )
            }
        }
    }

    /**
     * Unlocks an achievement once, saving a timestamp in milliseconds and showing it as
     * lastUnlockedAchievement for three seconds.
     */
    private fun checkAchievement(id: AchievementId) {
        val state = _gameState.value
        val list = state.achievements
        val currentAch = list.find { it.id == id }
        // Repeated calls, such as every apple after 25, stop here without sound or saving.
        if (currentAch != null && currentAch.unlocked) return

        val now = System.currentTimeMillis()
        settingsManager.saveAchievementUnlocked(id, now)

        // If the id is missing from the list, the map leaves the list unchanged while the save and
        // the banner still happen.
        val newList = list.map {
            if (it.id == id) it.copy(unlocked = true, unlockedAt = now) else it
        }

        // Play retro achievement chime and physical pattern haptic
        soundManager.playAchievement()
        vibrationManager.vibrateLevelUp()

        // A second unlock within three seconds replaces the banner and restarts its timer rather
        // than being cleared early by the first timer.
        achievementToastJob?.cancel()
        _gameState.update {
            it.copy(
                achievements = newList,
                lastUnlockedAchievement = id
            )
        }

        achievementToastJob = viewModelScope.launch {
            delay(3000) // Show for exactly 3 seconds
            _gameState.update {
                it.copy(lastUnlockedAchievement = null)
            }
        }
    }

    /**
     * Ends the run: the loop stops, the final state is kept on screen as GAME_OVER, and a positive
     * score is stored asynchronously.
     */
    private fun handleGameOver() {
        // Called from inside tick, which is running in that job; cancel only marks it, and tick
        // still returns normally.
        gameLoopJob?.cancel()
        soundManager.playDie()
        vibrationManager.vibrateDie()

        val finalState = _gameState.value
        
        // Keep this run as the ghost trail if it reached at least the high score
        if (finalState.score >= finalState.highScore && finalState.snake.size > 2) {
            // Because tick raises highScore as the score passes it, this holds when the run set or
            // tied the record; snakes of two cells or fewer are not kept.
            recordedBestRun = finalState.snake
        }

        // The maxOf keeps highScore correct even if no apple tick updated it.
        _gameState.update {
            it.copy(
                status = GameStatus.GAME_OVER,
                highScore = maxOf(it.highScore, it.score),
                ghostTrail = if (it.enableGhostTrail && recordedBestRun.isNotEmpty()) recordedBestRun else emptyList()
            )
        }

        // Zero-point runs are not written to the leaderboard.
        if (finalState.score > 0) {
            viewModelScope.launch {
                repository.recordScore(
                    score = finalState.score,
                    level = finalState.level,
                    foodsEaten = finalState.foodsEaten
                )
            }
        }
    }

    /**
     * Picks a random free cell for a power-up, avoiding the snake, obstacles, the apple and any
     * bonus fruit; returns null when none is free.
     */
    private fun spawnPowerUpPos(
        snake: List<Position>,
        obstacles: List<Position>,
        currentFood: Position,
        bonusPos: Position?,
        gridWidth: Int,
        gridHeight: Int
    ): Position? {
        // A set makes each membership check constant time during the full grid scan.
        val occupied = (snake + obstacles + listOf(currentFood) + listOfNotNull(bonusPos)).toSet()
        val available = mutableListOf<Position>()
        for (x in 0 until gridWidth) {
            for (y in 0 until gridHeight) {
                val pos = Position(x, y)
                if (pos !in occupied) {
                    available.add(pos)
                }
            }
        }
        if (available.isEmpty()) return null
        return available[kotlin.random.Random.nextInt(available.size)]
    }

    /**
     * Builds wall cells for a maze layout from the grid size; OPEN_ARENA has none.
     */
    private fun generateObstacles(mazeType: MazeType, width: Int, height: Int): List<Position> {
        val list = mutableListOf<Position>()
        when (mazeType) {
            MazeType.OPEN_ARENA -> {}
            MazeType.CENTER_BLOCKS -> {
                // Four 3 by 3 blocks, 36 cells in all, around the center leave the center row and
                // column open, so the one-cell start at the center is never blocked: on a 20 by 20
                // grid the blocks cover x 7..9 and 11..13 against y 7..9 and 11..13.
                val centerX = width / 2
                val centerY = height / 2
                // 3x3 symmetrical blocks around center
                for (dx in -3..-1) {
                    for (dy in -3..-1) list.add(Position(centerX + dx, centerY + dy))
                    for (dy in 1..3) list.add(Position(centerX + dx, centerY + dy))
                }
                for (dx in 1..3) {
                    for (dy in -3..-1) list.add(Position(centerX + dx, centerY + dy))
                    for (dy in 1..3) list.add(Position(centerX + dx, centerY + dy))
                }
            }
            MazeType.CORRIDORS -> {
                // Vertical dual corridors
                for (y in 5..height - 6) {
                    // Two walls at x = 5 and x = width - 6 spanning y from 5 to height - 6; on a
                    // 20-high grid that is rows 5 through 14, and the range is empty when height
                    // is below 11.
                    list.add(Position(5, y))
                    list.add(Position(width - 6, y))
                }
            }
            // Each corner gets an L of a horizontal bar and a vertical bar; on a 20 by 20 grid the
            // top left uses x 2..5 on row 4 and x = 5 on rows 4..7, and the others are mirrored.
            MazeType.GATES -> {
                // Horizontal gates with symmetrical entrances
                for (x in 2..5) {
                    list.add(Position(x, 4))
                    list.add(Position(x, height - 5))
                    list.add(Position(width - 1 - x, 4))
                    list.add(Position(width - 1 - x, height - 5))
                }
                // Row 4 at x = 5 is added by both loops, so a cell can appear twice, which
                // contains checks and toSet tolerate.
                for (y in 4..7) {
                    list.add(Position(5, y))
                    list.add(Position(5, height - 1 - y))
                    list.add(Position(width - 6, y))
                    list.add(Position(width - 6, height - 1 - y))
                }
            }
        }
        return list
    }

    /**
     * Returns a random cell free of the snake and obstacles; the food cell may hold a bonus fruit
     * or power-up, which are placed after it.
     */
    private fun spawnFood(snake: List<Position>, obstacles: List<Position>, gridWidth: Int, gridHeight: Int): Position {
        val occupied = (snake + obstacles).toSet()
        val available = mutableListOf<Position>()
        for (x in 0 until gridWidth) {
            for (y in 0 until gridHeight) {
                val pos = Position(x, y)
                if (pos !in occupied) {
                    available.add(pos)
                }
            }
        }
        // A full grid yields (0, 0) even though that cell is occupied, because the return type
        // cannot be null.
        if (available.isEmpty()) return Position(0, 0)
        return available[kotlin.random.Random.nextInt(available.size)]
    }

    /**
     * Like spawnPowerUpPos but without a bonus position to avoid; null when no cell is free.
     */
    private fun spawnBonusFruit(snake: List<Position>, obstacles: List<Position>, currentFood: Position, gridWidth: Int, gridHeight: Int): Position? {
        val occupied = (snake + obstacles + listOf(currentFood)).toSet()
        val available = mutableListOf<Position>()
        for (x in 0 until gridWidth) {
            for (y in 0 until gridHeight) {
                val pos = Position(x, y)
                if (pos !in occupied) {
                    available.add(pos)
                }
            }
        }
        if (available.isEmpty()) return null
        return available[kotlin.random.Random.nextInt(available.size)]
    }

    /**
     * Stops the loop and releases sound resources; jobs in viewModelScope are also cancelled when
     * the scope is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        gameLoopJob?.cancel()
        soundManager.release()
    }
}
