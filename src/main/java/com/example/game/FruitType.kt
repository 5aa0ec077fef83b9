/*
 * Separates the ordinary apple from the two bonus fruit kinds.
 */
package com.example.game

enum class FruitType {
    NORMAL_APPLE,
    BONUS_CHERRY,
    BONUS_STAR
}
