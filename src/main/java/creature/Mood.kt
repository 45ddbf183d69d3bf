package creature

import kotlin.random.Random

/**
 * Grandpa's mood for one script: his energy, 0 to 1.
 */
class Mood(private val energy: Float = Random.nextFloat()) {
    fun energy() = energy

    fun isExcited() = energy > 0.7f
}
