import host.Host
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import skeleton.SpineActor

/** Runs the commands on the host as its standard input would, and returns what they printed. */
fun Host.run(vararg lines: String): String = printed { lines.forEach(::command) }

fun printed(block: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(out, true))
    try {
        block()
    } finally {
        System.setOut(old)
    }
    return out.toString()
}

fun Host.actor(name: String) = landscape.getView().getChildByNameOrNull(name) as SpineActor?

/** Runs frames until the condition holds, at most the given seconds; returns whether it held. */
fun Host.until(seconds: Float, condition: () -> Boolean): Boolean {
    repeat((seconds * 1000 / Host.FRAME_MS).toInt()) {
        if (condition()) return true
        frame()
    }
    return condition()
}

/** The states that a log shows the actor taking, in order, without the idle ones. */
fun states(log: String, actor: String) = Regex("===$actor\\.setState\\(([^,]+), (-?\\d+)\\)").findAll(log)
    .map { it.groupValues[1] + " " + it.groupValues[2] }.filter { !it.startsWith("IDLE") }.toList()
