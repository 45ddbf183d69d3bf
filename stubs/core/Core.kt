// Stand-in for the host engine's core helpers: clock, debug switch, directions, log and signs.
package core

object Clock {
    fun currentTimeMillis() = System.currentTimeMillis()
}

object Debug {
    var enabled = false
}

/** A direction code: 1 is left, 2 is right. */
object Direction {
    fun sign(d: Int) = when (d) {
        1 -> -1
        2 -> 1
        else -> 0
    }

    fun opposite(d: Int) = if (d == 1) 2 else 1
}

object Logger {
    fun log(message: String) = println(message)

    fun info(message: String) = println(message)

    fun warn(message: String) = println("warning: $message")
}

object NumberUtil {
    fun sign(v: Number) = Math.signum(v.toFloat())
}
