/*
 * Chooses whether walls are solid or can be passed through.
 */
package com.example.game

enum class WallMode {
    SOLID, PASS_THROUGH
}
