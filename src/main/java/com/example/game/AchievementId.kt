/*
 * Lists each achievement with the title, description and badge emoji shown for it.
 */
package com.example.game

enum class AchievementId(val title: String, val desc: String, val badge: String) {
    CENTURION("Century Club", "Score over 100 points in a run", "🏆"),
    APPLE_GLUTTON("Apple Glutton", "Eat 25+ apples in a single run", "🍎"),
    SPEED_RUNNER("Speed Runner", "Reach Level 5 or higher", "⚡"),
    /**
     * The title reads Maze Master while the constant is MAZE_SURVIVOR, so code should match on the
     * constant rather than on the title.
     */
    MAZE_SURVIVOR("Maze Master", "Score 40+ on any obstacle maze", "🧱"),
    WRAP_WIZARD("Wrap Wizard", "Wrap through walls 10+ times", "🌀"),
    POWER_CHARGED("Power Charged", "Collect 3 power-ups in one run", "⭐"),
    CHAMELEON("Chameleon", "Switch chassis theme or snake skin", "🦎")
}
