/*
 * Desktop Compose demo of the sketchy tab indicator. A Material 3 tab row takes
 * `InkletTabRibbonIndicator` as its indicator, inside an `InkletProvider` whose style sets the
 * pen. One remembered index drives both the selected tab and the indicator.
 */
package dev.fenravio.inklet.example

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import dev.fenravio.inklet.InkletProvider
import dev.fenravio.inklet.InkletStyle
import dev.fenravio.inklet.material3.InkletTabRibbonIndicator

/** A window with three tabs; clicking one moves the sketchy loop there. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Inklet tab ribbon") {
        MaterialTheme {
            // With boil above zero and `animate` left at its default of true, the provider keeps
            // ticking sketch frames, so the loop wobbles even while it stands still.
            InkletProvider(InkletStyle(strokeWidth = 2.dp, boil = 1.0)) {
                // Clicking a tab writes this state, and that recomposes the row and the indicator
                // together.
                var selected by remember { mutableIntStateOf(0) }
                // The indicator is handed the same `selected` value as the row, so the loop always
                // targets the highlighted tab.
                PrimaryTabRow(selectedTabIndex = selected, indicator = { InkletTabRibbonIndicator(selected) }) {
                    listOf("Inbox", "Drafts", "Sent").forEachIndexed { index, title ->
                        Tab(selected = selected == index, onClick = { selected = index }, text = { Text(title) })
                    }
                }
            }
        }
    }
}
