/*
 * Defines board sizes in cells as width by height, for example 20 by 26, with labels that show the
 * same numbers.
 */
package com.example.game

enum class GridResolution(val displayName: String, val width: Int, val height: Int) {
    POCKET_RETRO("Pocket (16×22)", 16, 22),
    STANDARD_LCD("Standard (20×26)", 20, 26),
    HIGH_DENSITY("High-Density (24×32)", 24, 32)
}
