/*
 * UI tests for `InkletTabRibbonIndicator`. Each test renders a tab row, captures the root as a
 * pixel map and asks which tab-wide spans contain red indicator ink. `InkedTabRow` builds the row
 * inside `InkletProvider`, and `inked()` scans the capture span by span. The tests change the
 * index, progress, seed, style or layout direction through state, sometimes with the test clock
 * frozen, and then check where the loop appears.
 */
package dev.fenravio.inklet.material3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabIndicatorScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import dev.fenravio.inklet.InkletProvider
import dev.fenravio.inklet.InkletStyle
import dev.fenravio.inklet.LocalInkletReduceMotion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/**
 * The indicator is drawn in pure red so `inked()` can pick it out from the tab text and the row.
 */
private val Ink = Color.Red
private val Pen = InkletStyle(strokeWidth = 3.dp)

/** A 300dp row of [count] tabs inside the provider, with the indicator in [Ink]. */
@Composable
private fun InkedTabRow(
    selected: Int,
    count: Int = 3,
    style: InkletStyle = Pen,
    indicator: @Composable TabIndicatorScope.() -> Unit = { InkletTabRibbonIndicator(selected, color = Ink) },
) {
    InkletProvider(style) {
        PrimaryTabRow(selected, Modifier.width(300.dp), indicator = indicator) {
            // Tabs are labelled with their index and do nothing on click; selection comes only
            // from `selected`.
            repeat(count) { Tab(selected == it, onClick = {}, text = { Text("$it") }) }
        }
    }
}

private fun ComposeContentTestRule.pixels() = onRoot().captureToImage().toPixelMap()

/** Whether each of [count] spans of [width] px, from [start], holds indicator pixels. */
private fun ComposeContentTestRule.inked(count: Int = 3, width: Int = 100, start: Int = 0): List<Boolean> {
    val map = pixels()
    return List(count) { tab ->
        (start + tab * width until start + (tab + 1) * width).any { x ->
            (0 until map.height).any { y -> map[x, y].let { it.red > 0.8f && it.green < 0.4f && it.blue < 0.4f } }
        }
    }
}

class InkletTabRibbonIndicatorTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun indexMovesThroughTheTabsInBetween() {
        var selected by mutableIntStateOf(1)
        rule.setContent { InkedTabRow(selected) }
        assertEquals(listOf(false, true, false), rule.inked())
        // Freezing the clock means time moves only through explicit `advanceTimeBy` calls, which
        // lets the test catch the loop mid-move.
        rule.mainClock.autoAdvance = false
        selected = 2
        // At 100ms in, the loop still covers part of tab 1 while it reaches tab 2.
        rule.mainClock.advanceTimeBy(100)
        assertEquals(listOf(false, true, true), rule.inked())
        // By 600ms it has settled, leaving tab 1 clear.
        rule.mainClock.advanceTimeBy(500)
        assertEquals(listOf(false, false, true), rule.inked())
    }

    @Test
    fun reducedMotionSnaps() {
        var selected by mutableIntStateOf(1)
        rule.setContent { CompositionLocalProvider(LocalInkletReduceMotion provides true) { InkedTabRow(selected) } }
        rule.mainClock.autoAdvance = false
        selected = 2
        rule.mainClock.advanceTimeByFrame()
        // Two frames is well short of the 100ms at which the animated test still sees both tabs,
        // yet tab 2 is already the only one inked.
        rule.mainClock.advanceTimeByFrame()
        assertEquals(listOf(false, false, true), rule.inked())
    }

    @Test
    fun progressDrawsBetweenTabsAndClamps() {
        // A progress of 1.5 lies halfway between tabs 1 and 2, so the loop covers both.
        var progress by mutableFloatStateOf(1.5f)
        rule.setContent { InkedTabRow(1) { InkletTabRibbonIndicator({ progress }, 1, color = Ink) } }
        assertEquals(listOf(false, true, true), rule.inked())
        // NaN lands on tab 0.
        progress = Float.NaN
        assertEquals(listOf(true, false, false), rule.inked())
        // Values past the last index clamp to tab 2.
        progress = 9f
        assertEquals(listOf(false, false, true), rule.inked())
    }

    @Test
    fun rightToLeftMirrorsTheLoop() {
        // In RTL, tab 0 sits at the right, so only the rightmost span is inked.
        rule.setContent { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { InkedTabRow(0) } }
        assertEquals(listOf(false, false, true), rule.inked())
    }

    @Test
    fun seedFixesTheShape() {
        var seed by mutableIntStateOf(1)
        // A roughness of 3.0 makes the stray points large enough that two seeds give visibly
        // different pixels.
        rule.setContent { InkedTabRow(1, style = Pen.copy(roughness = 3.0)) { InkletTabRibbonIndicator(1, color = Ink, seed = seed) } }
        val first = rule.pixels().buffer
        seed = 2
        val other = rule.pixels().buffer
        // Returning to seed 1 reproduces the first capture, so the shape depends on the seed and
        // not on what was drawn before.
        seed = 1
        assertTrue(first.contentEquals(rule.pixels().buffer))
        assertFalse(first.contentEquals(other))
    }

    @Test
    fun boilRedrawsOverTimeOnlyWhileAnimating() {
        var animate by mutableStateOf(true)
        // The clock is frozen before `setContent` so no sketch frames tick until the test advances
        // time.
        rule.mainClock.autoAdvance = false
        rule.setContent { InkedTabRow(1, style = Pen.copy(boil = 3.0, animate = animate)) }
        val before = rule.pixels().buffer
        // 300ms covers two 150ms sketch frames, so the jitter has changed.
        rule.mainClock.advanceTimeBy(300)
        assertFalse(before.contentEquals(rule.pixels().buffer))
        // Turning `animate` off flips `boils`, which ends the provider's ticking loop. The frame
        // after that applies the change before `still` is captured.
        animate = false
        rule.mainClock.advanceTimeByFrame()
        val still = rule.pixels().buffer
        rule.mainClock.advanceTimeBy(300)
        // Another 300ms leaves every pixel unchanged.
        assertTrue(still.contentEquals(rule.pixels().buffer))
    }

    @Test
    fun noTabsDrawsNothing() {
        // With no tabs, a single 300px span covers the whole row, and any red pixel in it fails
        // the check.
        rule.setContent { Box(Modifier.height(48.dp)) { InkedTabRow(0, count = 0) } }
        assertEquals(listOf(false), rule.inked(count = 1, width = 300))
    }

    @Test
    fun loopStaysOnATabWiderThanItsSlot() {
        rule.setContent {
            // `edgePadding` shifts the first tab 20dp in, which is why the spans below start at 20
            // and step by 90.
            PrimaryScrollableTabRow(1, edgePadding = 20.dp, indicator = { InkletTabRibbonIndicator(1, color = Ink) }) {
                repeat(3) { Tab(it == 1, onClick = {}, text = { Text("$it") }) }
            }
        }
        assertEquals(listOf(false, true, false), rule.inked(width = 90, start = 20))
    }
}
