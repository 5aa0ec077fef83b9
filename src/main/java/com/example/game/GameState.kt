/*
 * Holds one immutable snapshot of a snake game session: the board, movement, score and level,
 * power-ups, settings toggles, overlay flags, achievements and boot progress. The only computed
 * member turns level and the active power-up into a tick delay.
 */
package com.example.game

/**
 * The defaults describe a fresh idle game. gridWidth and gridHeight are separate fields, so
 * copying with a new resolution keeps the old sizes unless they are passed as well.
 */
data class GameState(
    val snake: List<Position> = listOf(Position(10, 13)),
    val tail: Position? = null,
    val food: Position = Position(14, 8),
    val bonusFruit: BonusFruit? = null,
    val powerUpItem: PowerUpItem? = null,
    val activePowerUp: PowerUpType = PowerUpType.NONE,
    val powerUpTicksRemaining: Int = 0,
    val ghostTrail: List<Position> = emptyList(),
    val enableGhostTrail: Boolean = true,
    val direction: Direction = Direction.RIGHT,
    val nextDirection: Direction = Direction.RIGHT,
    val status: GameStatus = GameStatus.IDLE,
    val score: Int = 0,
    val highScore: Int = 0,
    val level: Int = 1,
    val foodsEaten: Int = 0,
    val wallWrapsThisRun: Int = 0,
    val powerUpsCollectedThisRun: Int = 0,
    val isNewHighScore: Boolean = false,
    val resolution: GridResolution = GridResolution.STANDARD_LCD,
    val gridWidth: Int = GridResolution.STANDARD_LCD.width,
    val gridHeight: Int = GridResolution.STANDARD_LCD.height,
    val wallMode: WallMode = WallMode.SOLID,
    val mazeType: MazeType = MazeType.OPEN_ARENA,
    val obstacles: List<Position> = emptyList(),
    val dPadStyle: DPadStyle = DPadStyle.CROSS_PAD,
    val chassisTheme: ChassisTheme = ChassisTheme.STEALTH_BLACK,
    val snakeSkin: SnakeSkin = SnakeSkin.CLASSIC_MATRIX,
    val soundEnabled: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val showLeaderboard: Boolean = false,
    val showSettings: Boolean = false,
    val showAchievements: Boolean = false,
    val achievements: List<Achievement> = AchievementId.entries.map { Achievement(it) },
    val lastUnlockedAchievement: AchievementId? = null,
    val isBooting: Boolean = false,
    val bootProgress: Float = 1f
) {
    val speedMs: Long
        get() {
            // The delay falls from 200 ms at level 1 to 48 ms at level 10 and above. Any level
            // outside 1 to 9, including zero or a negative level, also takes 48 ms.
            val base = when (level) {
                1 -> 200L
                2 -> 175L
                3 -> 150L
                4 -> 130L
                5 -> 110L
                6 -> 95L
                7 -> 80L
                8 -> 68L
                9 -> 58L
                else -> 48L
            }
            // SLOW_MO scales the delay by 1.55 and truncates it. For example, level 1 becomes 310
            // ms and level 10 becomes 74 ms (74.4 truncated).
            return if (activePowerUp == PowerUpType.SLOW_MO) (base * 1.55f).toLong() else base
        }
}
