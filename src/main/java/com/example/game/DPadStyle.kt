/*
 * Chooses between two directional pad shapes, a cross or a round disc.
 */
package com.example.game

enum class DPadStyle {
    CROSS_PAD, CIRCULAR_DISC
}
