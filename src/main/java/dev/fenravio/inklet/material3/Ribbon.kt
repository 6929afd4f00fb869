package dev.fenravio.inklet.material3

import androidx.compose.ui.graphics.PathMeasure

/** One ribbon: its path measure and the start and end values of its segments. */
internal class Ribbon(
    val measure: PathMeasure,
    val starts: FloatArray,
    val ends: FloatArray,
)
