/*
 * Runs a digging routine for a Spine actor. onInit picks one of two waypoint sites and queues the
 * approach actions. decideNextAction then chains dig start, a looping dig, an occasional treasure
 * find and a finish. setState maps states 2000–2003 onto the animations array by offset. While the
 * dig loops, update turns the animation's dig progress into sideways movement. A chest actor is
 * created in onStarted and removed again in onReset.
 */
package creature

import core.Debug
import core.Logger
import core.NumberUtil
import math.Vector2
import rs.lib.mp.spine.SpineObject
import skeleton.SpineActor
import spineconfig.SpineActorConfig
import kotlin.math.abs

internal class DigingCreature(context: CreatureContext, actor: SpineActor, private val mood: Mood) : CreatureBase(context, actor) {
    /**
     * Set by the cancel signal. Once true, update leaves the dig loop and decideNextAction queues
     * only the finish sequence.
     */
    private var done = false
    /**
     * Order matters: setState indexes this with targetState - 2000, so 2000 plays dig, 2001
     * dig_start, 2002 dig_treasure and 2003 dig_finish. Index 4 is used only as the leg animation
     * in resolveWalkAnimation.
     */
    private val animations = arrayOf(
        "diging/dig",
        "diging/dig_start",
        "diging/dig_treasure",
        "diging/dig_finish",
        "diging/rotation",
    )

    /**
     * Reference point for the distance checks. onInit sets it to the chosen site, and each entry
     * into state 2000 resets it to where the actor stands, so update measures the stray from where
     * that dig segment began.
     */
    private var targetPosition: Vector2 = Vector2(0f, 0f)
    private var scale = 1f
    private var chest: SpineActor? = null

    init {
        setMode(1)
        cancelSignal().add {
            done = true
            actionQueue().add(Pair(9, 0))
        }
    }

    override fun getAnimationScale(i: Int, name: String) = if (name in animations) scale else super.getAnimationScale(i, name)

    /**
     * The push is nonzero only while the looping dig animation is between about 67% and 82% of its
     * cycle. trackTime / trackDuration is taken modulo 1, so a value of 2.7 becomes 0.7, falls
     * inside, and yields baseSpeed() * 0.5. Outside that window, or with nothing on track 0, the
     * result is 0.
     */
    override fun getDigProgress(): Float {
        val current = spineObject().state.getCurrent(0) ?: return 0f
        val name = current.animationName ?: return 0f
        var time = current.trackTime / current.trackDuration
        time %= 1f
        val progress: Float = if (name == animations[0]) {
            when {
                time in 0.67391306f..0.8152174f -> baseSpeed() * 0.5f
                else -> 0f
            }
        } else {
            super.getDigProgress()
        }
        return progress
    }

    override fun setState(targetState: Int, subState: Int) {
        if (Debug.enabled && isDebug()) Logger.log("===${actor.name}.setState(${getStateName(targetState)}, $subState)")
        // states from 2000 on belong to this script
        if (targetState < 2000) {
            super.setState(targetState, subState)
            return
        }
        setCurrentState(targetState)
        setCurrentSubState(subState)

        when (targetState) {
            2000 -> {
                targetPosition = currentPosition()
                playAnimation(0, animations[targetState - 2000], true)
            }
            2001,
            2002,
            2003 -> {
                playAnimation(0, animations[targetState - 2000], false)
            }
        }
    }

    override fun onInit() {
        // pick one of two dig sites
        val site = listOf(36, 20).random()
        actionQueue().add(Pair(1001, 0))
        actionQueue().add(Pair(1002, 0))
        actionQueue().add(Pair(1005, 0))
        if (mood.isExcited()) {
            actionQueue().add(Pair(1007, 0))
        }
        // Site 20 is not targeted directly; the target is pushed past it along the direction from
        // waypoint 3. For example, waypoint 20 at (100, 0) and waypoint 3 at (0, 0) give
        // projection (99, 0) and target (199, 0). The projection reaches actions 12 and 13
        // truncated to Int.
        if (site == 20) {
            val projection = waypoints().byId(site).position().minus(waypoints().byId(3).position()).times(0.99f)
            targetPosition = waypoints().byId(site).position().plus(projection)
            actionQueue().add(Pair(14, 3))
            actionQueue().add(Pair(12, projection.x.toInt()))
            actionQueue().add(Pair(13, projection.y.toInt()))
            actionQueue().add(Pair(11, site))
        } else {
            targetPosition = waypoints().byId(site).position()
            actionQueue().add(Pair(14, site))
        }
        super.onInit()
    }

    override fun update(dt: Long) {
        super.update(dt)
        // Scale grows with mood energy and shrinks with speed. Energy 0 gives 0.7 and energy 1
        // gives 1.0; with speedFactor() at 2 these become 0.35 and 0.5.
        val scaleK = 0.7f + mood.energy() * 0.3f
        scale = scaleK / speedFactor()
        val dtS = dt / 1000f
        when (currentState()) {
            2000 -> {
                val sign = NumberUtil.sign(direction())
                val digProgress = getDigProgress()
                // The push follows the sign of direction(). When the dig frame gives no push, move
                // still runs with a zero vector and speed 6.
                val part = digProgress * sign
                val speed = if (digProgress > 0f) walkSpeed() else 6f
                move(Vector2(part, 0f), speed, dtS)
                val distToTarget = abs(actor.worldX - targetPosition.x)
                // Any one of these ends the dig: cancel, elapsedTime() past 120, or drifting a
                // full walkDistance() from targetPosition. Each case hands over to base state 3.
                if (done || elapsedTime() > 120 || distToTarget >= walkDistance()) {
                    setState(3)
                }
            }
            2001,
            2003 -> {
                updateAnimation(0, dtS)
            }
            2002 -> {
                updateAnimation(0, dtS) { playAttachedAnimation(0, 2, "chest", 0f, 1f, Vector2(0f, 10f)) }
            }
        }
    }

    override fun decideNextAction() {
        val playingDigAnimation = currentAnimations()[0] == animations[0]
        if (!done && elapsedTime() <= 120) {
            if (playingDigAnimation) {
                // One chance in five per decision to find treasure and queue the closing actions.
                if (randomizer().nextInt(5) == 0) {
                    actionQueue().add(Pair(2002, 0))
                    actionQueue().add(Pair(14, 2))
                    actionQueue().add(Pair(1004, 0))
                    actionQueue().add(Pair(5, 0))
                } else {
                    // Signed: positive means the actor is right of the target. Beyond 75 units on
                    // either side, action 1006 is queued with sub-state 0 or 1 before a short dig
                    // with sub-state 10. Within 75, the dig runs with sub-state 140.
                    val distToTarget = actor.worldX - targetPosition.x
                    if (distToTarget > 0 && abs(distToTarget) > 75) {
                        actionQueue().add(Pair(1006, 0))
                        actionQueue().add(Pair(2000, 10))
                    } else if (distToTarget < 0 && abs(distToTarget) > 75) {
                        actionQueue().add(Pair(1006, 1))
                        actionQueue().add(Pair(2000, 10))
                    } else actionQueue().add(Pair(2000, 140))
                }
            } else {
                actionQueue().add(Pair(2001, 0))
                actionQueue().add(Pair(2000, 10))
            }
        } else {
            // Done or over time: the finish animation plays, followed by the same closing actions
            // as the treasure branch.
            actionQueue().add(Pair(2003, 0))
            actionQueue().add(Pair(14, 2))
            actionQueue().add(Pair(1004, 0))
            actionQueue().add(Pair(5, 0))
        }
    }

    override fun getStateName(state: Int): String {
        return when(state) {
            2000 -> "DIGS"
            2001 -> "DIG_START"
            2002 -> "TREASURE"
            2003 -> "DIG_END"
            else -> super.getStateName(state)
        }
    }

    override fun onStarted() {
        super.onStarted()
        // The chest joins the landscape's content container only once loaded. The stored reference
        // is what lets onReset remove it.
        val chest = SpineActor(context(), SpineActorConfig(context().landscape(), SpineObject(context().renderer())).apply {
            setDirectory("grandpa")
            setAtlasName("grandpa")
            setSkeletonFileNames(arrayOf("chest.skel"))
            setDefaultAnimation("animation")
        })
        chest.name = "chest"
        chest.setScale(1f)
        chest.whenLoaded {
            landscapeView()?.contentContainer()?.addChild(chest)
        }
        this.chest = chest
    }

    override fun onReset() {
        super.onReset()
        // The chest belongs to this dig and leaves the landscape when the script ends.
        chest?.let { landscapeView()?.contentContainer()?.removeChild(it) }
    }

    override fun resolveWalkAnimation(walkAnim: String, legs: Boolean): String? {
        // Only leg tracks get a replacement: dig maps to the rotation entry, and treasure and
        // finish map to rotation/rotation. Non-leg tracks get null for all three.
        val newName = if (walkAnim == animations[0]) {
            if (legs) animations[4] else null
        } else if (walkAnim == animations[2] || walkAnim == animations[3]) {
            if (legs) "rotation/rotation" else null
        } else super.resolveWalkAnimation(walkAnim, legs)
        return newName
    }
}
