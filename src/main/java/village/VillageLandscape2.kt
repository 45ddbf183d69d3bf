package village

import landscape.Landscape

/**
 * The landscape that the village scene shows. Whether it has the ball is one of its settings.
 */
class VillageLandscape2(rootPath: String, private val ballEnabled: Boolean) : Landscape(rootPath) {
    fun isBallEnabled() = ballEnabled
}
