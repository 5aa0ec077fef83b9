/*
 * Names the four drawing styles for snake segments, each with its label.
 */
package com.example.game

enum class SnakeSkin(val displayName: String) {
    CLASSIC_MATRIX("Dot Matrix"),
    STRIPED("Segment Striped"),
    CHEVRON("Chevron Arrow"),
    ROUND_CATERPILLAR("Caterpillar")
}
