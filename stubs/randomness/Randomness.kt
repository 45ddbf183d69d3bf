// Stand-in for the host engine's random helpers.
package randomness

import kotlin.random.Random

/** Comes up true once in n + 1 flips on average. */
class CoinFlip(private val n: Int) {
    fun flip() = Random.nextInt(n + 1) == 0
}

/** Draws one value, each as likely as its weight. */
class WeightedRandom<T>(private val pairs: Array<Pair<Float, T>>) {
    fun next(): T {
        var r = Random.nextFloat() * pairs.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in pairs) {
            r -= weight
            if (r < 0f) return value
        }
        return pairs.last().second
    }
}
