/*
 * Tracks which of four phases a game is in: idle, playing, paused or over.
 */
package com.example.game

enum class GameStatus {
    IDLE,
    PLAYING,
    PAUSED,
    GAME_OVER
}
