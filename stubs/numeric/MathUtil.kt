// Stand-in for the host engine's numeric helpers.
package numeric

object MathUtil {
    /** Where x lies between e0 and e1, clamped to 0..1; e0 above e1 gives a falling step. */
    fun linearStep(x: Float, e0: Float, e1: Float) = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)

    fun progress(x: Float, a: Float, b: Float) = linearStep(x, a, b)
}
