// Stand-in for the host engine's landscape: its files, waypoint model, view, context, threads and
// scene, and the frame that moves them all.
package landscape

import core.Logger
import landscapecontext.LandscapeContext
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SkeletonLoader
import rs.lib.mp.task.Task
import skeleton.SpineActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** The landscape's files lie on the class path under rootPath; waypoints.txt holds "id x z" lines. */
open class Landscape(private val rootPath: String) {
    val context = LandscapeContext(this)
    private val view = LandscapeView()
    private val loader = SkeletonLoader()
    private val thread = ThreadController()
    private val model = Landscape::class.java.classLoader.getResourceAsStream("$rootPath/waypoints.txt")?.use { s ->
        LandscapeModel(String(s.readBytes()).lines().map { it.trim().split(Regex("\\s+")) }.filter { it.size == 3 && !it[0].startsWith("#") }
            .associate { it[0].toInt() to Point(it[1].toFloat(), it[2].toFloat()) })
    }
    lateinit var scene: LandscapeScene
        private set

    fun attach(scene: LandscapeScene) {
        this.scene = scene
        scene.landscape = this
    }

    fun getRootPath() = rootPath

    fun getModel() = model

    fun getRenderer() = loader

    fun getThreadController() = thread

    fun getView() = view

    /** One frame: the posted work, then every spine actor's tracks and script. */
    fun tick(ms: Long) {
        thread.runPosted()
        view.children.toList().forEach { (it as? SpineActor)?.tick(ms) }
        if (view.zSorted) view.children.sortByDescending { (it as? LandscapeActor)?.worldZ ?: 0f }
    }
}

class LandscapeModel(private val points: Map<Int, Point>) {
    fun getLocation(id: Int) = Location(points[id] ?: throw IllegalArgumentException("no waypoint $id"))
}

class Location(private val point: Point) {
    fun getPoint() = point
}

/** Runs posted work on the next frame. */
class ThreadController {
    private val posted = mutableListOf<() -> Unit>()

    fun post(block: () -> Unit) {
        posted.add(block)
    }

    fun runPosted() {
        val now = posted.toList()
        posted.clear()
        now.forEach { it() }
    }
}

/** The view is 800 wide, its local x running from -400 at the left edge to 400 at the right. */
class LandscapeView : DisplayObject() {
    val rect = Rectangle(0f, 0f, 800f, 600f)
    var zSorted = false
    private var disposed = false

    fun isDisposed() = disposed

    fun dispose() {
        disposed = true
        children.clear()
    }

    fun contentContainer() = this

    fun globalToLocal(p: Point, out: Point): Point {
        out.x = p.x - rect.width / 2
        out.y = p.y - rect.height / 2
        return out
    }
}

/** The host's list of actions that it offers for the scene. */
class ActionController {
    fun refresh() = Logger.info("host: action list refreshed")
}

abstract class LandscapeScene(val path: String) {
    lateinit var landscape: Landscape
    val landscapeView get() = landscape.getView()
    val landscapeContext get() = landscape.context
    val skeletonLoader get() = landscape.getRenderer()
    val momentModel get() = landscape.context.momentModel
    private val controller = ActionController()

    fun controller() = controller

    abstract fun createLoadTask(): Task

    open fun onSetup() {}

    open fun onUpdate() {}

    open fun onDispose() {}

    open fun handleAction(event: String?) = false
}

class MomentModel {
    val weather = Weather()
    val astro = Astro()
}

class Weather {
    val sky = Sky()
}

class Sky {
    var clouds = "clear"
}

class Astro {
    var sunElevation = 30f

    /** The sun stands low, between 4 degrees under the horizon and 8 above it. */
    fun isSunsetWatchingTime() = sunElevation in -4f..8f

    fun getSunMoonState() = SunMoonState(Sun(sunElevation))
}

class SunMoonState(val sun: Sun)

class Sun(val elevation: Float)
