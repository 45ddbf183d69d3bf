package village

import landscape.LandscapeModel
import math.Vector2

/**
 * The landscape's waypoint table as the creature scripts read it: a point's x and its depth z.
 */
class Waypoints(private val model: LandscapeModel) {
    fun getPoint(i: Int) = Waypoint(model.getLocation(i).getPoint().let { Vector2(it.x, it.y) })

    fun byId(i: Int) = getPoint(i)
}

class Waypoint(val position: Vector2) {
    fun position() = position
}
