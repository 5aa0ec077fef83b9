package com.example.game

/**
 * One grid cell; as a data class it compares by value, so it works in sets and contains().
 */
data class Position(val x: Int, val y: Int)
