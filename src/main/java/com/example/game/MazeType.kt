/*
 * Picks one of four maze layouts, starting with an open arena.
 */
package com.example.game

enum class MazeType {
    OPEN_ARENA,
    CENTER_BLOCKS,
    CORRIDORS,
    GATES
}
