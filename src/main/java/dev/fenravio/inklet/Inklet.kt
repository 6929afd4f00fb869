/*
 * Holds the shared sketch settings for Inklet drawing and the composition locals that carry them
 * down the tree. `InkletProvider` publishes a style and a frame counter. While the style boils, a
 * coroutine bumps that counter on a fixed period, so readers of `LocalSketchFrame` redraw with
 * fresh jitter. Reduce-motion is a separate local that callers provide themselves.
 */
package dev.fenravio.inklet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

/**
 * The sketch look: pen width, how far points stray ([roughness]) and how far they wander between
 * frames ([boil]), which only shows while [animate] is on.
 */
data class InkletStyle(
    val strokeWidth: Dp = 1.dp,
    val roughness: Double = 1.0,
    val boil: Double = 0.0,
    val animate: Boolean = true,
)

/**
 * Content outside any `InkletProvider` gets the default style here. Because the local is static,
 * providing a new style recomposes the whole provided subtree.
 */
val LocalInkletStyle = staticCompositionLocalOf { InkletStyle() }

/** True snaps the indicators to their targets instead of animating. */
val LocalInkletReduceMotion = staticCompositionLocalOf { false }

/** Which of the jittered frames a boiling sketch draws. */
val LocalSketchFrame = staticCompositionLocalOf<State<Int>> { mutableIntStateOf(0) }

/** Provides [style] and, while it boils, a sketch frame that advances every [FRAME_MILLIS]. */
@Composable
fun InkletProvider(style: InkletStyle = InkletStyle(), content: @Composable () -> Unit) {
    // Remembered so the frame count survives recompositions and style changes instead of resetting
    // to 0.
    val frame = remember { mutableIntStateOf(0) }
    // Both conditions are required: a style with `boil = 0.0`, or one with `animate` off, never
    // starts ticking.
    val boils = style.animate && style.boil > 0.0
    // Keyed on `boils`, so flipping it cancels the running loop. When it flips to false, the new
    // effect's `while` never runs and the coroutine ends.
    LaunchedEffect(boils) {
        while (boils) {
            delay(FRAME_MILLIS)
            // For example, with `FRAME_MILLIS` at 150, 300ms of boiling advances the frame by 2.
            frame.intValue++
        }
    }
    // The `State` object itself is provided rather than its value, so ticks never change the
    // provided value; only code reading `intValue` reacts.
    CompositionLocalProvider(LocalInkletStyle provides style, LocalSketchFrame provides frame, content = content)
}

private const val FRAME_MILLIS = 150L
