/*
 * Draws a Material 3 tab indicator as one hand-drawn stroke. The layout step records the tab
 * positions and widens the indicator to span the whole row. The cached draw block builds one
 * continuous ribbon path that loops around every tab in order, and notes the path length at which
 * each tab's loop starts and ends. Each draw cuts out the piece between those lengths,
 * interpolated by the fractional tab index, so changing tabs slides and stretches the stroke along
 * the ribbon. The first overload turns a selected index into that animated progress, and the
 * second does the layout and drawing.
 */
package dev.fenravio.inklet.material3

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabIndicatorScope
import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.constrainWidth

import dev.fenravio.inklet.LocalInkletReduceMotion
import dev.fenravio.inklet.LocalInkletStyle
import dev.fenravio.inklet.LocalSketchFrame
import dev.fenravio.inklet.Mulberry32

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * A sketchy tab indicator that traces a hand-drawn loop around each tab along a single ribbon path
 * and draws the part of that path belonging to the (animated) selected tab.
 */
@Composable
fun TabIndicatorScope.InkletTabRibbonIndicator(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    seed: Int? = null,
    animationSpec: FiniteAnimationSpec<Float> = tween(450),
) {
    // When reduced motion is on, the snap spec makes progress jump straight to the new index
    // instead of tweening.
    val reduce = LocalInkletReduceMotion.current
    val progress = animateFloatAsState(
        targetValue = selectedTabIndex.toFloat(),
        animationSpec = if (reduce) snap<Float>() else animationSpec,
        label = "Inklet tab ribbon",
    )
    // The lambda reads progress.value only when it is called, which happens inside the draw block,
    // so each animation frame redraws without recomposing here.
    val progressProvider = remember(progress) {
        { progress.value }
    }
    InkletTabRibbonIndicator(progressProvider, selectedTabIndex, modifier, color, seed)
}

@Composable
fun TabIndicatorScope.InkletTabRibbonIndicator(
    progress: () -> Float,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    seed: Int? = null,
) {
    val style = LocalInkletStyle.current
    val frame = LocalSketchFrame.current
    // With a null seed, a random seed is picked once and kept across recompositions; passing a
    // different seed rebuilds the ribbon shape.
    val mountSeed = remember(seed) { seed ?: Random.nextInt() }
    // Written by the measure lambda and read by the draw cache; drawWithCache rebuilds its cache
    // when state read in its cache block changes, so new positions produce a new ribbon.
    val tabPositions = remember { mutableStateOf<List<TabPosition>>(emptyList()) }

    // Spans the whole tab row and shifts back so the row's indicator slot lines up with the tabs.
    val positionMeasure = remember<MeasureScope.(Measurable, Constraints, List<TabPosition>) -> MeasureResult>(
        selectedTabIndex,
    ) {
        { measurable, constraints, positions ->
            tabPositions.value = positions
            val last = positions.lastOrNull()
            // Adds the first tab's left offset to the last tab's right edge, e.g. tabs spanning
            // 16dp to 300dp give 316dp; with no tabs the width is 0.
            val indicatorWidth = last?.let { (it.right + positions.first().left).roundToPx() } ?: 0
            // An unbounded height gives a zero-height indicator, which the draw block then skips.
            val indicatorHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else 0
            val placeable = measurable.measure(Constraints.fixed(indicatorWidth, indicatorHeight))
            val constrainedWidth = constraints.constrainWidth(indicatorWidth)
            // Only when the incoming constraints allow zero width is the child shifted left by
            // half the amount the selected tab is wider than the box, e.g. selected 120px and box
            // 80px gives a 20px shift; a wider box gives no shift.
            val pin = if (constraints.minWidth == 0) {
                val selectedWidth = positions.getOrNull(selectedTabIndex)?.width?.roundToPx() ?: 0
                ((selectedWidth - constrainedWidth) / 2).coerceAtLeast(0)
            } else {
                0
            }
            layout(constrainedWidth, indicatorHeight) {
                placeable.placeRelative(-pin, 0)
            }
        }
    }

    val drawCache = remember<CacheDrawScope.() -> DrawResult>(style, mountSeed, frame, progress, color) {
        {
            val tabPositionsList = tabPositions.value
            val penWidth = style.strokeWidth.toPx()
            val boilAmount = if (style.animate) style.boil else 0.0
            // The largest distance a jitter can move a point is (roughness + boil) times density,
            // so the guard keeps half the pen plus that wobble inside the bounds.
            val guard = penWidth / 2 + (style.roughness + boilAmount).toFloat() * density
            val baseInset = max(6 * density, guard + 2 * density)
            // Capping at half the height keeps top at or above bottom; for a zero height both
            // become 0.
            val yInset = baseInset.coerceAtMost(size.height / 2)
            val top = yInset
            val bottom = size.height - yInset
            // Boiling stores three ribbon variants to cycle between; otherwise one is enough.
            val frameCount = if (boilAmount > 0.0) 3 else 1
            val ribbons = List(frameCount) { frameIndex ->
                val shapeRandom = Mulberry32(mountSeed)
                val wobbleRandom = Mulberry32(mountSeed + frameIndex * 7919)
                fun jitter(): Float {
                    return (((shapeRandom.nextDouble() * 2 - 1) * style.roughness + (wobbleRandom.nextDouble() * 2 - 1) * boilAmount) * density).toFloat()
                }

                val path = Path()
                val measure = PathMeasure()
                val starts = FloatArray(tabPositionsList.size)
                val ends = FloatArray(tabPositionsList.size)

                tabPositionsList.forEachIndexed { i, tab ->
                    val xInset = max(4 * density, guard + density).coerceAtMost(tab.width.toPx() / 2)
                    val left = tab.left.toPx() + xInset
                    val right = tab.right.toPx() - xInset
                    val midX = (left + right) / 2
                    val midY = size.height / 2

                    // Later tabs join the previous loop with a straight line, and that line
                    // belongs to neither tab's range, so the stroke crosses it only while progress
                    // is between two indices.
                    if (i == 0) path.moveTo(left, top) else path.lineTo(left, top)
                    measure.setPath(path, false)
                    starts[i] = measure.length

                    // Quadratic segments keep the ribbon continuous even with independent jitters.
                    path.quadraticTo(right + jitter(), top + jitter(), right, midY)
                    path.quadraticTo(right + jitter(), bottom + jitter(), midX, bottom)
                    path.quadraticTo(left + jitter(), bottom + jitter(), left, midY)
                    // The loop finishes at the top right, past its starting point, so it overlaps
                    // along the top edge.
                    path.quadraticTo(left + jitter(), top + jitter(), right, top)

                    measure.setPath(path, false)
                    ends[i] = measure.length
                }

                // The last setPath leaves the measure holding the full path, which getSegment
                // reads at draw time.
                Ribbon(measure, starts, ends)
            }

            val strokePath = Path()
            val stroke = Stroke(
                width = penWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )

            onDrawBehind {
                if (tabPositionsList.isEmpty() || bottom <= top) return@onDrawBehind

                // The frame value picks a variant; with one ribbon it is always index 0.
                val ribbon = ribbons[frame.value % ribbons.size]
                val p = progress()
                val maxIndex = tabPositionsList.lastIndex.toFloat()
                // NaN maps to 0 and the value is clamped to the tab range; e.g. 1.25 with three
                // tabs gives floor 1, ceil 2, fraction 0.25, and at 2.0 both bounds are 2 with
                // fraction 0.
                val clampedProgress = if (p.isNaN()) 0f else p.coerceIn(0f, maxIndex)
                val floor = clampedProgress.toInt()
                val ceil = min(floor + 1, tabPositionsList.lastIndex)
                val fraction = clampedProgress - floor

                strokePath.reset()
                ribbon.measure.getSegment(
                    startDistance = interpolate(ribbon.starts, floor, ceil, fraction),
                    stopDistance = interpolate(ribbon.ends, floor, ceil, fraction),
                    destination = strokePath,
                    startWithMoveTo = true,
                )
                val isRtl = layoutDirection == LayoutDirection.Rtl
                // The path is always flipped vertically about the centre, and also horizontally in
                // right-to-left layouts.
                scale(
                    scaleX = if (isRtl) -1f else 1f,
                    scaleY = -1f,
                    pivot = center,
                ) {
                    drawPath(strokePath, color, style = stroke)
                }
            }
        }
    }

    // tabIndicatorLayout comes first so the measure lambda receives the tab positions before the
    // box fills and draws.
    Box(modifier = modifier.tabIndicatorLayout(positionMeasure).fillMaxSize().drawWithCache(drawCache))
}

/**
 * Linear blend, e.g. values 10 and 50 with fraction 0.25 give 20; when from equals to it returns
 * values[from].
 */
private fun interpolate(values: FloatArray, from: Int, to: Int, fraction: Float): Float {
    return values[from] + (values[to] - values[from]) * fraction
}
