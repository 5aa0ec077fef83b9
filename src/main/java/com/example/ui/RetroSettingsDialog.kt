/*
 * Builds the settings dialog, plus the frame and close button that the leaderboard dialog also
 * uses. Each setting is a generic RetroChoiceRow over an enum's entries. It shows the value read
 * from gameState and reports a pick through that setting's callback, with no local copy of the
 * choice, so what the dialog shows changes only when the caller passes a new gameState. The
 * ghost-trail switch follows the same read-state, report-change pattern. RetroDialogFrame wraps
 * content in a Dialog whose card carries a test tag, and RetroDialogCloseButton calls onDismiss
 * under a label lambda the caller supplies.
 */
package com.example.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.game.ChassisTheme
import com.example.game.DPadStyle
import com.example.game.GameState
import com.example.game.GridResolution
import com.example.game.MazeType
import com.example.game.SnakeSkin
import com.example.game.WallMode

/**
 * Every change is applied at once through its callback, so SAVE & CLOSE only dismisses. The
 * dialog recolors live when a chassis theme is picked, since theme is read from gameState.
 */
@Composable
fun RetroSettingsDialog(
    gameState: GameState,
    onWallModeChanged: (WallMode) -> Unit,
    onMazeTypeChanged: (MazeType) -> Unit,
    onGridResolutionChanged: (GridResolution) -> Unit,
    onDPadStyleChanged: (DPadStyle) -> Unit,
    onChassisThemeChanged: (ChassisTheme) -> Unit,
    onSnakeSkinChanged: (SnakeSkin) -> Unit,
    onGhostTrailToggled: (Boolean) -> Unit,
    onOpenAchievements: () -> Unit,
    onDismiss: () -> Unit
) {
    // Read from gameState rather than passed separately, so the frame and every row follow a newly
    // picked chassis.
    val theme = RetroColors.getTheme(gameState.chassisTheme)
    RetroDialogFrame(theme, "settings_dialog", onDismiss) {
        // verticalScroll lets all the rows fit on short screens. Padding applied after it is part
        // of the scrolled content, so the inset scrolls too.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = "SETTINGS", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, color = theme.TextPrimary)
            // Underscores become spaces, so PASS_THROUGH shows as "PASS THROUGH". Buttons follow
            // the enum's declaration order.
            RetroChoiceRow("WALL MODE", WallMode.entries, gameState.wallMode, theme, onWallModeChanged) {
                it.name.replace('_', ' ')
            }
            RetroChoiceRow("MAZE", MazeType.entries, gameState.mazeType, theme, onMazeTypeChanged) {
                it.name.replace('_', ' ')
            }
            // GRID, CHASSIS and SNAKE SKIN show each entry's displayName instead of its enum name.
            RetroChoiceRow("GRID", GridResolution.entries, gameState.resolution, theme, onGridResolutionChanged) {
                it.displayName
            }
            RetroChoiceRow("D-PAD", DPadStyle.entries, gameState.dPadStyle, theme, onDPadStyleChanged) {
                it.name.replace('_', ' ')
            }
            RetroChoiceRow("CHASSIS", ChassisTheme.entries, gameState.chassisTheme, theme, onChassisThemeChanged) {
                it.displayName
            }
            RetroChoiceRow("SNAKE SKIN", SnakeSkin.entries, gameState.snakeSkin, theme, onSnakeSkinChanged) {
                it.displayName
            }
            // The label's weight 1f takes all the spare width, which pushes the switch to the
            // right edge.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "GHOST TRAIL", modifier = Modifier.weight(1f), fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    color = theme.TextPrimary)
                // checked mirrors gameState, so the switch moves only after the caller updates the
                // state. onCheckedChange receives the requested new value.
                Switch(
                    checked = gameState.enableGhostTrail,
                    onCheckedChange = onGhostTrailToggled,
                    modifier = Modifier.testTag("switch_ghost_trail"),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = theme.BezelDark,
                        checkedTrackColor = theme.DigitalSegment,
                        uncheckedThumbColor = theme.DigitalSegment,
                        uncheckedTrackColor = theme.ButtonSurface,
                        uncheckedBorderColor = theme.SurfaceBorder
                    )
                )
            }
            // Only calls onOpenAchievements; whether this dialog also closes is left to the
            // caller.
            Button(
                onClick = onOpenAchievements,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = theme.ButtonSurface,
                    contentColor = theme.GoldTrophy
                )
            ) {
                Text(text = "ACHIEVEMENTS", fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif, color = theme.GoldTrophy)
            }
            // There is no save step to run, because every row already reported its change; this
            // button only dismisses.
            RetroDialogCloseButton(
                theme, onDismiss, Modifier.fillMaxWidth(),
                RetroSettingsDialogLabels.saveAndCloseLabel
            )
        }
    }
}

/**
 * A label over one button per option. The current option gets the inverted LCD colors, a "▶"
 * marker in its own Text (so the name Text still matches exactly) and the selected semantics flag.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> RetroChoiceRow(
    label: String,
    options: List<T>,
    current: T,
    theme: ThemeColors,
    onSelect: (T) -> Unit,
    nameOf: (T) -> String
) {
    // The label and the FlowRow are both emitted into the caller's Column, so they get its 8 dp
    // spacing as two separate children.
    Text(text = label, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        color = theme.TextMuted)
    // When the buttons exceed the width they wrap onto new lines, with 6 dp gaps across and 4 dp
    // between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Selection uses ==. For enum options, only the entry equal to current is marked, and none
        // is marked if current is not in options.
        options.forEach { option ->
            val isSelected = option == current
            // The selected semantics flag lets tests check which option is current without relying
            // on colours.
            Button(
                onClick = { onSelect(option) },
                modifier = Modifier.semantics { selected = isSelected },
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSelected) theme.DigitalSegment else theme.ButtonSurface,
                    contentColor = if (isSelected) theme.BezelDark else theme.DigitalSegment
                )
            ) {
                // The marker comes before the name; the button's content colour tints both Texts.
                if (isSelected) {
                    Text(text = "▶ ", fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                Text(text = nameOf(option), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/** The dialogs' shared frame: a card in the chassis colours inside a Dialog, tagged for tests. */
@Composable
internal fun RetroDialogFrame(theme: ThemeColors, tag: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // onDismissRequest fires on back press or an outside tap, and the frame passes it on
    // unchanged.
    Dialog(onDismissRequest = onDismiss) {
        // The test tag sits on the Surface itself, so a test finds the visible card; content is
        // placed directly inside it.
        Surface(
            modifier = Modifier.fillMaxWidth().testTag(tag),
            shape = RoundedCornerShape(16.dp),
            color = theme.SurfaceCard,
            contentColor = theme.TextPrimary,
            border = BorderStroke(2.dp, theme.SurfaceBorder),
            content = content
        )
    }
}

/** A dialog's closing button in the LCD colours, labelled by the dialog's given lambda. */
@Composable
internal fun RetroDialogCloseButton(
    theme: ThemeColors, onDismiss: () -> Unit, modifier: Modifier, label: @Composable RowScope.() -> Unit
) {
    // Uses the same inverted LCD colours as a selected choice button.
    Button(
        onClick = onDismiss,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = theme.DigitalSegment, contentColor = theme.BezelDark),
        content = label
    )
}
