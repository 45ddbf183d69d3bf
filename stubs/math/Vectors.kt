// Stand-in for the host engine's vectors.
package math

import kotlin.math.hypot

class Vector2(var x: Float, var y: Float) {
    constructor(v: Float) : this(v, v)

    fun add(v: Vector2) = Vector2(x + v.x, y + v.y)

    fun sub(v: Vector2) = Vector2(x - v.x, y - v.y)

    fun mul(k: Float) = Vector2(x * k, y * k)

    fun div(k: Float) = Vector2(x / k, y / k)

    /** Scales this vector in place to the length len; a zero vector stays zero. */
    fun normalize(len: Float) {
        val l = hypot(x, y)
        if (l == 0f) return
        x *= len / l
        y *= len / l
    }

    operator fun plus(v: Vector2) = add(v)

    operator fun minus(v: Vector2) = sub(v)

    operator fun times(k: Float) = mul(k)
}

class Vector3(val values: FloatArray) {
    constructor(v: Float) : this(floatArrayOf(v, v, v))

    constructor(x: Float, y: Float, z: Float) : this(floatArrayOf(x, y, z))
}
