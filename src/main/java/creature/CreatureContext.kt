package creature

import landscapecontext.LandscapeContext
import skeleton.ActorScript
import skeleton.SpineActor
import village.VillageScene

/**
 * Grandpa's script. It runs one CreatureBase script at a time. A request while one runs is
 * ignored by an exclusive script; any other is cancelled, and the request starts once it has
 * finished.
 */
class CreatureContext(val actor: SpineActor) : ActorScript {
    private var current: CreatureBase? = null
    private var onFinish: () -> Unit = {}
    private var pending: (() -> Unit)? = null
    private var stickLoaded = false
    private var waterLoaded = false

    fun getCurrentScript() = current

    fun renderer() = world().getRenderer()

    /** The scene that grandpa is in. */
    fun landscape() = world().scene

    private fun world() = (actor.context as LandscapeContext).landscape

    /** Grandpa starts at home, inside the house. */
    override fun init() {
        val door = world().getModel()!!.getLocation(DOOR).getPoint()
        actor.worldX = door.x
        actor.worldZ = door.y
        actor.isVisible = false
    }

    override fun update(deltaTime: Long) {
        val script = current ?: return
        script.update(deltaTime)
        if (!script.isFinished) return
        current = null
        onFinish()
        pending?.let {
            pending = null
            it()
        }
    }

    private fun run(script: CreatureBase, mood: Mood, onFinish: () -> Unit = {}) {
        val start = {
            current = script
            this.onFinish = onFinish
            showMood(mood)
            script.onInit()
            if (!script.isFinished) script.onStarted()
        }
        val running = current
        if (running == null) start()
        else if (!running.isExclusive()) {
            pending = start
            running.cancel()
        }
    }

    /** In debug builds, the mood indicator under grandpa's bar shows the energy as its width. */
    private fun showMood(mood: Mood) {
        for (bar in actor.children) {
            bar.getChildByNameOrNull("mood_indicator")?.width = bar.width * mood.energy()
        }
    }

    private fun activity(waypoint: Int, clip: String) {
        val mood = Mood()
        val actions = mutableListOf(Pair(1001, 0), Pair(1002, 0), Pair(1005, 0))
        if (mood.isExcited()) actions.add(Pair(1007, 0))
        actions.addAll(listOf(Pair(14, waypoint), Pair(2000, 0), Pair(14, DOOR), Pair(1004, 0), Pair(5, 0)))
        run(ActivityCreature(this, actor, clip, actions), mood)
    }

    fun dig() {
        val mood = Mood()
        run(DigingCreature(this, actor, mood), mood)
    }

    fun playWithDog(dog: SpineActor, onFinish: () -> Unit) {
        if (!stickLoaded) {
            stickLoaded = true
            (landscape() as VillageScene).startStickLoading()
        }
        val mood = Mood()
        run(DogCreature(this, actor, mood), mood, onFinish)
    }

    /** Stops what grandpa does, so he goes home. */
    fun goToHouse() {
        val running = current ?: return
        if (running.isExclusive()) return
        pending = null
        running.cancel()
    }

    /** Grandpa opens the door, steps out and goes back in. */
    fun openDoor() = run(ActivityCreature(this, actor, "", listOf(Pair(1001, 0), Pair(1002, 0), Pair(1004, 0), Pair(1005, 0), Pair(5, 0))), Mood())

    fun swim(duck: Boolean) {
        if (!waterLoaded) {
            waterLoaded = true
            (landscape() as VillageScene).loadWaterEffects()
        }
        activity(6, if (duck) "swim/duck" else "swim/swim")
    }

    fun think() = activity(13, "thinking/think")

    fun sitOnBench() = activity(4, "bench/sit")

    fun fish() = activity(6, "fishing/fish")

    fun mow() = activity(7, "scythe/mow")

    fun pickMushrooms() = activity(9, "mushroom/pick")

    fun playTambourine() = activity(12, "tamburin/play")

    fun chop() = activity(35, "axe/chop")

    fun doYoga() = activity(7, "yoga/pose")

    fun workout() = activity(7, "workout/exercise")

    fun goToTree() = activity(8, "tree/stand")

    fun sunbathe() = activity(7, "sunbathe/lie")

    companion object {
        private const val DOOR = 2
    }
}
