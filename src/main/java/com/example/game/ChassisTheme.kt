/*
 * Names each selectable chassis theme together with the label shown for it.
 */
package com.example.game

enum class ChassisTheme(val displayName: String) {
    STEALTH_BLACK("Stealth Black"),
    BRICK_YELLOW("Brick Yellow"),
    DMG_RETRO("GameBoy Classic"),
    CYBER_NEON("Cyber Teal"),
    VINTAGE_RED("Pocket Crimson")
}
