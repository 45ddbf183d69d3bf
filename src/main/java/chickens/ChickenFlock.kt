/*
 * Places three chickens near the house door and, while the flock is started, makes each one switch
 * between pecking in place and short walks left or right. All chickens read the flock's single
 * started flag through the inner class, so nothing moves until start() is called. stop() halts
 * them where they stand with the idle clip, and refresh() moves them back to their home points.
 */
package chickens

import landscapecontext.LandscapeContext
import math.Vector2
import rs.lib.mp.spine.SpineObject
import skeleton.ActorScript
import skeleton.SpineActor
import spineconfig.SpineActorConfig
import kotlin.random.Random

/**
 * A few chickens by the house door. While the flock is started they peck and take short steps.
 */
class ChickenFlock(context: LandscapeContext) {
    private var started = false
    private val chickens: List<Chicken>

    init {
        val landscape = context.landscape
        // Location 2 gives the door point; its y is used as depth (worldZ), not height, and the !!
        // throws when the landscape has no model.
        val door = landscape.getModel()!!.getLocation(2).getPoint()
        chickens = List(3) { i ->
            val config = SpineActorConfig(landscape, SpineObject(landscape.getRenderer()))
            config.setDefaultAnimation("idle/default")
            val actor = SpineActor(context, config)
            actor.name = "chicken${i + 1}"
            actor.setScale(0.05f)
            actor.initialize()
            landscape.getView().addChild(actor)
            // Homes fan out from the door: chicken i sits at x + 60 + 25i and depth - 30 + 8i, so
            // chicken 2 sits at door.x + 110 and door.y - 14.
            val chicken = Chicken(actor, Vector2(door.x + 60f + 25f * i, door.y - 30f + 8f * i))
            // Resetting before runScript places the chicken at home before its first update.
            chicken.reset()
            actor.runScript(chicken)
            chicken
        }
    }

    fun start() {
        started = true
    }

    fun stop() {
        started = false
        chickens.forEach { it.halt() }
    }

    /** Puts every chicken back at its place. */
    fun refresh() = chickens.forEach { it.reset() }

    private inner class Chicken(private val actor: SpineActor, private val home: Vector2) : ActorScript {
        private var step = 0f
        private var timeLeft = 0f

        override fun init() {}

        override fun update(deltaTime: Long) {
            if (!started) return
            // deltaTime arrives in milliseconds; the step speed and timers are per second.
            val dt = deltaTime / 1000f
            actor.worldX += step * dt
            timeLeft -= dt
            // A new choice is made only once the current walk or peck has run out.
            if (timeLeft > 0f) return
            // Only a pecking chicken (step 0) may start a walk, with an even chance. A walking
            // chicken always goes back to pecking, so two walks never follow each other. A walk is
            // 20 units a second for 0.5 s, which is 10 units. A peck lasts 1 to 2 s.
            if (step == 0f && Random.nextBoolean()) {
                step = if (Random.nextBoolean()) 20f else -20f
                timeLeft = 0.5f
                actor.content.setAnimation(0, "walk/default", true, true)
            } else {
                step = 0f
                timeLeft = 1f + Random.nextFloat()
                actor.content.setAnimation(0, "peck/default", true, true)
            }
        }

        fun halt() {
            step = 0f
            // With timeLeft at 0, the first update after start() makes a new choice at once.
            timeLeft = 0f
            actor.content.setAnimation(0, "idle/default", true, true)
        }

        fun reset() {
            halt()
            actor.worldX = home.x
            actor.worldZ = home.y
        }
    }
}
