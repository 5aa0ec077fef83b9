/*
 * The four grid moves; isOpposite is true only for reverse pairs such as UP and DOWN.
 */
package com.example.game

enum class Direction {
    UP, DOWN, LEFT, RIGHT;

    fun isOpposite(other: Direction): Boolean = when (this) {
        UP -> other == DOWN
        DOWN -> other == UP
        LEFT -> other == RIGHT
        RIGHT -> other == LEFT
    }
}
