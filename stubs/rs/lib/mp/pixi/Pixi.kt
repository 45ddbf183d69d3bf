// Stand-in for the host engine's 2D display parts: point, circle, tap event and indicator bar.
package rs.lib.mp.pixi

class Point(var x: Float, var y: Float)

class CircleGraphic : DisplayObject() {
    private var r = 0f

    fun setRadius(radius: Float) {
        r = radius
    }

    fun getRadius() = r
}

class RsMotionEvent(private val tap: Boolean) {
    fun isTap() = tap
}

/** A plain bar; its width and colour show a value. */
class SpineIndicator : DisplayObject()
