/*
 * Pins the first three outputs for seed 42.
 */
package dev.fenravio.inklet

import org.junit.Assert.assertEquals
import org.junit.Test

class Mulberry32Test {
    @Test
    fun seedGivesTheReferenceSequence() {
        val random = Mulberry32(42)
        // Exact equality means any change to the mixing steps fails this test.
        assertEquals(listOf(0.6011037519201636, 0.44829055899754167, 0.8524657934904099), List(3) { random.nextDouble() })
    }
}
