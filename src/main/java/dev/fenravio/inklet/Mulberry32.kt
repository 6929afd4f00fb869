/*
 * Mulberry32 pseudo-random generator. Each call advances one Int state, so a given seed always
 * replays the same doubles.
 */
package dev.fenravio.inklet

/** The mulberry32 generator: a seeded sequence of doubles in [0, 1). */
class Mulberry32(seed: Int) {
    private var state = seed

    fun nextDouble(): Double {
        // Kotlin Int addition wraps silently on overflow, and every step below relies on that.
        state += 0x6D2B79F5
        var t = state
        t = (t xor (t ushr 15)) * (t or 1)
        t = t xor (t + (t xor (t ushr 7)) * (t or 61))
        // Reading the mixed bits as unsigned and dividing by 2^32 keeps each result in [0, 1).
        return (t xor (t ushr 14)).toUInt().toDouble() / 4294967296.0
    }
}
