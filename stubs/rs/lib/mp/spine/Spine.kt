// Stand-in for the host engine's spine runtime: no bones or drawing, only clips with their
// lengths and events, played on tracks that advance each frame.
package rs.lib.mp.spine

import core.Logger
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.min
import rs.lib.mp.task.Task

class SpineClip(val duration: Float, val events: List<Pair<String, Float>>)

/**
 * Reads the named skeleton files from a folder or a zip archive on the class path. A placeholder
 * lists one clip a line as "name seconds [event@seconds ...]"; a clip it does not list lasts 1 s.
 */
class SkeletonLoader {
    fun load(path: String, names: Array<String>): Map<String, SpineClip> {
        val zip = if (path.endsWith(".zip")) path else "$path.zip".takeIf { resource(it) != null }
        val files = if (zip != null) unzip(zip) else names.associateWith { resource("$path/$it")?.use { s -> String(s.readBytes()) } }
        return names.flatMap { name ->
            val text = files[name] ?: throw IllegalStateException("$path: $name is missing")
            text.lines().map { it.trim().split(" ") }.filter { it.size >= 2 && !it[0].startsWith("#") }.map { parts ->
                parts[0] to SpineClip(parts[1].toFloat(), parts.drop(2).map { it.substringBefore('@') to it.substringAfter('@').toFloat() })
            }
        }.toMap()
    }

    private fun resource(path: String) = SkeletonLoader::class.java.classLoader.getResourceAsStream(path)

    private fun unzip(path: String): Map<String, String> {
        val files = mutableMapOf<String, String>()
        ZipInputStream(resource(path) ?: throw IllegalStateException("$path is missing")).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                files[entry.name.substringAfterLast('/')] = String(zip.readBytes())
            }
        }
        return files
    }
}

class Skeleton {
    private var skin = "default"

    fun setSkin(name: String) {
        skin = name
    }

    fun getSkin() = skin

    /** The stand-in keeps no bone pose, so there is nothing to put back. */
    fun setToSetupPose() {}
}

class SpineTrackEntry(val animationName: String?, val trackDuration: Float, val loop: Boolean, private val events: List<Pair<String, Float>>) {
    var trackTime = 0f
        private set
    var timeScale = 1f
    var mixDuration = 0f
    var isComplete = false
        private set
    internal var next: SpineTrackEntry? = null
    private var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null

    /** The listener hears each clip event as type 5 with the event's name. */
    fun setListener(thread: Any, listener: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
        this.listener = listener
    }

    /** Returns true when this entry has ended and a queued one takes its place. */
    internal fun advance(state: SpineAnimationState, dt: Float): Boolean {
        if (isComplete) return false
        val from = trackTime
        trackTime += dt * timeScale
        if (!loop) trackTime = min(trackTime, trackDuration)
        for ((name, time) in events) {
            val times = floor((trackTime - time) / trackDuration) - floor((from - time) / trackDuration)
            repeat(times.toInt()) { listener?.invoke(state, 5, this, name) }
        }
        if (loop || trackTime < trackDuration) return false
        isComplete = true
        return next != null
    }
}

class SpineAnimationState {
    private val tracks = mutableListOf<SpineTrackEntry?>()

    fun getCurrent(i: Int) = tracks.getOrNull(i)

    fun set(i: Int, entry: SpineTrackEntry?) {
        while (tracks.size <= i) tracks.add(null)
        tracks[i] = entry
    }

    /** Queues the entry to play when the track's current entry and those queued before it end. */
    fun add(i: Int, entry: SpineTrackEntry) {
        var last = getCurrent(i) ?: return set(i, entry)
        while (true) last = last.next ?: break
        last.next = entry
    }

    fun update(dt: Float) {
        for (i in tracks.indices) {
            val entry = tracks[i] ?: continue
            if (entry.advance(this, dt)) tracks[i] = entry.next
        }
    }
}

class SpineLoadTask(private val loader: SkeletonLoader, private val path: String, val atlas: String, private val names: Array<String>) : Task() {
    private var obj: SpineObject? = null

    fun getObj() = obj

    override fun run(): Boolean {
        try {
            obj = SpineObject(loader).also { it.load(path, names) }
            return true
        } catch (e: IllegalStateException) {
            Logger.warn("load failed: ${e.message}")
            return false
        }
    }
}
