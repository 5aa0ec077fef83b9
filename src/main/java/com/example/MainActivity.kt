/*
 * Hosts the game: the activity gets a SnakeViewModel through the viewModels delegate, turns on
 * edge-to-edge drawing, then shows RetroSnakeScreen bound to that model.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.game.SnakeViewModel
import com.example.ui.RetroSnakeScreen

class MainActivity : ComponentActivity() {
    /**
     * The delegate creates the model lazily on first use and keeps it across configuration changes
     * such as rotation.
     */
    private val viewModel: SnakeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen pads itself with the safeDrawing insets.
        enableEdgeToEdge()
        setContent {
            RetroSnakeScreen(viewModel)
        }
    }
}
