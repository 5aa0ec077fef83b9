/*
 * Stores game options and achievement unlock state in one private SharedPreferences file. Each
 * property reads its key on every access and writes back with apply(), so nothing is cached in
 * this class. Enum options are stored by constant name and parsed with valueOf. A missing key, or
 * a stored name that matches no constant, falls back to a fixed default. Achievements are kept as
 * a string set of unlocked names, plus one long per unlocked name that holds its unlock time.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.game.Achievement
import com.example.game.AchievementId
import com.example.game.ChassisTheme
import com.example.game.DPadStyle
import com.example.game.GridResolution
import com.example.game.MazeType
import com.example.game.SnakeSkin
import com.example.game.WallMode

class GameSettingsManager(context: Context) {
    /**
     * Every key below lives in this one file, so a different file name would make every property
     * read back its default.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("retro_snake_settings", Context.MODE_PRIVATE)

    // Sound & Vibration
    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND, true)
        set(value) = prefs.edit().putBoolean(KEY_SOUND, value).apply()

    var vibrationEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIBRATION, true)
        set(value) = prefs.edit().putBoolean(KEY_VIBRATION, value).apply()

    // Wall Mode
    var wallMode: WallMode
        get() {
            // getString is declared nullable, so the elvis keeps the default even if a null comes
            // back.
            val name = prefs.getString(KEY_WALL_MODE, WallMode.SOLID.name) ?: WallMode.SOLID.name
            // valueOf throws IllegalArgumentException on a name with no matching constant; that
            // case returns SOLID instead of crashing. The enum properties below follow the same
            // pattern with their own defaults.
            return try { WallMode.valueOf(name) } catch (_: Exception) { WallMode.SOLID }
        }
        set(value) = prefs.edit().putString(KEY_WALL_MODE, value.name).apply()

    // Grid Resolution
    var gridResolution: GridResolution
        get() {
            val name = prefs.getString(KEY_GRID_RESOLUTION, GridResolution.STANDARD_LCD.name) ?: GridResolution.STANDARD_LCD.name
            return try { GridResolution.valueOf(name) } catch (_: Exception) { GridResolution.STANDARD_LCD }
        }
        set(value) = prefs.edit().putString(KEY_GRID_RESOLUTION, value.name).apply()

    // Maze Type
    var mazeType: MazeType
        get() {
            val name = prefs.getString(KEY_MAZE_TYPE, MazeType.OPEN_ARENA.name) ?: MazeType.OPEN_ARENA.name
            return try { MazeType.valueOf(name) } catch (_: Exception) { MazeType.OPEN_ARENA }
        }
        set(value) = prefs.edit().putString(KEY_MAZE_TYPE, value.name).apply()

    // D-Pad Style
    var dPadStyle: DPadStyle
        get() {
            val name = prefs.getString(KEY_DPAD_STYLE, DPadStyle.CROSS_PAD.name) ?: DPadStyle.CROSS_PAD.name
            return try { DPadStyle.valueOf(name) } catch (_: Exception) { DPadStyle.CROSS_PAD }
        }
        set(value) = prefs.edit().putString(KEY_DPAD_STYLE, value.name).apply()

    // Chassis theme
    var chassisTheme: ChassisTheme
        get() {
            val name = prefs.getString(KEY_CHASSIS_THEME, ChassisTheme.STEALTH_BLACK.name) ?: ChassisTheme.STEALTH_BLACK.name
            return try { ChassisTheme.valueOf(name) } catch (_: Exception) { ChassisTheme.STEALTH_BLACK }
        }
        set(value) = prefs.edit().putString(KEY_CHASSIS_THEME, value.name).apply()

    // Snake skin
    var snakeSkin: SnakeSkin
        get() {
            val name = prefs.getString(KEY_SNAKE_SKIN, SnakeSkin.CLASSIC_MATRIX.name) ?: SnakeSkin.CLASSIC_MATRIX.name
            return try { SnakeSkin.valueOf(name) } catch (_: Exception) { SnakeSkin.CLASSIC_MATRIX }
        }
        set(value) = prefs.edit().putString(KEY_SNAKE_SKIN, value.name).apply()

    // Ghost trail
    var enableGhostTrail: Boolean
        get() = prefs.getBoolean(KEY_GHOST_TRAIL, true)
        set(value) = prefs.edit().putBoolean(KEY_GHOST_TRAIL, value).apply()

    // Achievements persistence
    fun loadAchievements(): List<Achievement> {
        // If the key is missing, the set is empty and every achievement comes back locked.
        val unlockedSet = prefs.getStringSet(KEY_UNLOCKED_ACHIEVEMENTS, emptySet()) ?: emptySet()
        // The result has exactly one Achievement per AchievementId, in enum order; stored names
        // that match no entry are ignored.
        return AchievementId.entries.map { id ->
            val isUnlocked = unlockedSet.contains(id.name)
            // Locked entries get a null timestamp, while an unlocked entry with no stored time
            // reads 0.
            val timestamp = if (isUnlocked) prefs.getLong("ach_time_${id.name}", 0L) else null
            Achievement(id, isUnlocked, timestamp)
        }
    }

    fun saveAchievementUnlocked(id: AchievementId, timestamp: Long) {
        // The set returned by getStringSet must not be modified, so a copy is taken before adding.
        // Adding a name that is already present leaves the set unchanged but still overwrites its
        // timestamp.
        val unlockedSet = (prefs.getStringSet(KEY_UNLOCKED_ACHIEVEMENTS, emptySet()) ?: emptySet()).toMutableSet()
        unlockedSet.add(id.name)
        // The set and the timestamp go through one editor, so they are committed together.
        prefs.edit()
            .putStringSet(KEY_UNLOCKED_ACHIEVEMENTS, unlockedSet)
            .putLong("ach_time_${id.name}", timestamp)
            .apply()
    }

    /**
     * These strings are the stored format: changing one orphans the saved value, and the property
     * falls back to its default.
     */
    companion object {
        private const val KEY_SOUND = "pref_sound"
        private const val KEY_VIBRATION = "pref_vibration"
        private const val KEY_WALL_MODE = "pref_wall_mode"
        private const val KEY_GRID_RESOLUTION = "pref_grid_resolution"
        private const val KEY_MAZE_TYPE = "pref_maze_type"
        private const val KEY_DPAD_STYLE = "pref_dpad_style"
        private const val KEY_CHASSIS_THEME = "pref_chassis_theme"
        private const val KEY_SNAKE_SKIN = "pref_snake_skin"
        private const val KEY_GHOST_TRAIL = "pref_ghost_trail"
        private const val KEY_UNLOCKED_ACHIEVEMENTS = "pref_unlocked_achievements"
    }
}
