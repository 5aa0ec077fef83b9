/*
 * Names each power-up kind with a display name and icon text, plus a NONE entry.
 */
package com.example.game

enum class PowerUpType(val displayName: String, val iconText: String) {
    NONE("None", ""),
    SLOW_MO("Slow-Mo Snail", "🐌"),
    DOUBLE_SCORE("2x Double Score", "⭐"),
    TAIL_TRIMMER("Tail Trimmer", "✂️")
}
