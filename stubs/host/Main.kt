// Stand-in for the host program: it builds the village landscape and its scene on the placeholder
// data, runs frames of 33 ms and takes commands from standard input, one a line.
package host

import base.BuildFlags
import core.Debug
import core.Logger
import creature.CreatureContext
import landscapecontext.LandscapeContextDelta
import pet.DogStickBase
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.RsMotionEvent
import skeleton.SpineActor
import village.VillageCreature
import village.VillageLandscape2
import village.VillageScene
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class Host(debug: Boolean, ball: Boolean) {
    val landscape = VillageLandscape2("village", ball)
    val scene = VillageScene("village")

    init {
        BuildFlags.isDebug = debug
        Debug.enabled = true
        landscape.attach(scene)
        if (!scene.createLoadTask().isSuccess()) Logger.warn("host: the landscape did not load")
        scene.onSetup()
        frame()
    }

    fun frame() = landscape.tick(FRAME_MS)

    fun wait(seconds: Float) = repeat((seconds * 1000 / FRAME_MS).toInt()) { frame() }

    /**
     * An event name, "tap NAME", "weather CLOUDS SUN_ELEVATION", "wait SECONDS", "update" or
     * "show". After an event, frames run until the creatures are idle, at most MAX_FRAMES.
     */
    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        when (words[0]) {
            "tap" -> tap(words[1])
            "weather" -> {
                scene.momentModel.weather.sky.clouds = words[1]
                scene.momentModel.astro.sunElevation = words[2].toFloat()
                landscape.context.onChange.dispatch(DeltaEvent(LandscapeContextDelta(all = true)))
            }
            "wait" -> wait(words[1].toFloat())
            "update" -> scene.onUpdate()
            "show" -> show()
            else -> {
                println("${line.trim()}: " + if (scene.handleAction(line.trim())) "handled" else "not handled")
                var frames = 0
                do frame() while (!idle() && ++frames < MAX_FRAMES)
            }
        }
    }

    private fun tap(name: String) {
        val actor = landscape.getView().getChildByNameOrNull(name) as? LandscapeActor ?: return println("no actor $name")
        val e = RsMotionEvent(true)
        actor.onMotion.dispatch(e)
        actor.onTap.dispatch(e)
    }

    private fun idle() = landscape.getView().children.all {
        when (val script = (it as? SpineActor)?.script) {
            is CreatureContext -> script.getCurrentScript() == null
            is DogStickBase -> (script.innerScript() as? VillageCreature)?.isReady() ?: true
            is VillageCreature -> script.isReady()
            else -> true
        }
    }

    fun show() {
        for (child in landscape.getView().children) {
            val actor = child as? LandscapeActor ?: continue
            val spine = (actor as? SpineActor)?.content
            val visible = actor.isVisible && (spine?.alpha ?: 1f) > 0f
            println("%s x=%.1f y=%.1f z=%.1f visible=%s clip=%s skin=%s".format(actor.name, actor.worldX, actor.worldY, actor.worldZ, visible,
                spine?.state?.getCurrent(0)?.animationName ?: "-", spine?.skeleton?.getSkin() ?: "-"))
        }
    }

    companion object {
        const val FRAME_MS = 33L
        const val MAX_FRAMES = 300
    }
}

fun main(args: Array<String>) {
    val host = Host("--debug" in args, "--ball" in args)
    generateSequence(::readLine).forEach(host::command)
    host.scene.onDispose()
    println("disposed")
}
