package creature

import core.Debug
import landscapecontext.LandscapeContext
import math.Vector2
import rs.lib.mp.event.Signal
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.SpineActor
import village.Waypoints
import kotlin.math.hypot
import kotlin.random.Random

/**
 * Base of grandpa's scripts: a queue of actions, each run as one state. When idle with nothing
 * queued, decideNextAction() may queue more. Base states: 3 idle, 5 finish, 9 cancel (the state
 * ends now), 11 walk to a waypoint plus the offset of 12 (x) and 13 (z), 14 walk to a waypoint,
 * 1001 open the house door, 1002 step out, 1004 go in, 1005 close the door, 1006 face left (0) or
 * right (1), 1007 a jump for joy.
 */
open class CreatureBase(private val context: CreatureContext, val actor: SpineActor) {
    private val actions = ArrayDeque<Pair<Int, Int>>()
    private val cancel = Signal()
    private var state = 0
    private var subState = 0
    private var exclusive = false
    private var mode = 0
    private var facing = 1
    private var elapsed = 0f
    private var target = Vector2(0f)
    private val offset = Vector2(0f)
    private val speedFactor = 1f

    var isFinished = false
        private set

    fun actionQueue() = actions

    fun addAction(code: Int, param: Int = 0) {
        actions.add(Pair(code, param))
    }

    fun currentState() = state

    fun setCurrentState(value: Int) {
        state = value
    }

    fun setCurrentSubState(value: Int) {
        subState = value
    }

    /** An exclusive script ignores requests while it runs. */
    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    fun isExclusive() = exclusive

    /** 1: grandpa moves on his legs. */
    fun setMode(value: Int) {
        mode = value
    }

    fun cancelSignal() = cancel

    /** Asks the script to stop; each script decides how, through its cancel signal. */
    fun cancel() = cancel.dispatch()

    fun context() = context

    fun isDebug() = Debug.enabled

    open fun onInit() {
        setState(3)
    }

    open fun onStarted() {}

    open fun onReset() {}

    open fun decideNextAction() {}

    fun finish() {
        if (isFinished) return
        isFinished = true
        onReset()
    }

    open fun setState(targetState: Int, subState: Int = 0) {
        state = targetState
        this.subState = subState
        when (targetState) {
            3 -> {
                if (actions.isEmpty()) decideNextAction()
                val next = actions.removeFirstOrNull() ?: return
                setState(next.first, next.second)
            }
            5 -> finish()
            9 -> setState(3)
            11 -> walkTo(waypoints().byId(subState).position().plus(offset))
            12 -> {
                offset.x = subState.toFloat()
                setState(3)
            }
            13 -> {
                offset.y = subState.toFloat()
                setState(3)
            }
            14 -> walkTo(waypoints().byId(subState).position())
            1001 -> door()?.content?.setAnimation(0, "open", false, false)
            1002 -> {
                val p = waypoints().byId(DOOR).position()
                actor.worldX = p.x
                actor.worldZ = p.y
                actor.isVisible = true
                playAnimation(0, "house/exit", false)
            }
            1004 -> playAnimation(0, "house/enter", false)
            1005 -> door()?.content?.setAnimation(0, "close", false, false)
            1006 -> {
                val turn = resolveWalkAnimation(currentAnimations()[0], mode == 1)
                if (facing == (if (subState == 0) -1 else 1)) setState(3)
                else if (turn != null) playAnimation(0, turn, false)
                else {
                    facing = -facing
                    setState(3)
                }
            }
            1007 -> playAnimation(0, "joy/jump", false)
        }
    }

    open fun update(dt: Long) {
        val dtS = dt / 1000f
        elapsed += dtS
        when (state) {
            11, 14 -> walk(dtS)
            1001, 1005 -> if (door()?.content?.state?.getCurrent(0)?.isComplete != false) setState(3)
            1002, 1007 -> updateAnimation(0, dtS)
            1004 -> updateAnimation(0, dtS) { actor.isVisible = false }
            1006 -> updateAnimation(0, dtS) { facing = -facing }
        }
    }

    open fun getStateName(state: Int) = when (state) {
        3 -> "IDLE"
        5 -> "FINISH"
        9 -> "CANCEL"
        11 -> "WALK_OFFSET"
        12 -> "OFFSET_X"
        13 -> "OFFSET_Z"
        14 -> "WALK"
        1001 -> "OPEN_DOOR"
        1002 -> "EXIT_HOUSE"
        1004 -> "ENTER_HOUSE"
        1005 -> "CLOSE_DOOR"
        1006 -> "TURN"
        1007 -> "JOY"
        else -> state.toString()
    }

    private fun door() = container().getChildByNameOrNull("door") as? SpineActor

    private fun walkTo(point: Vector2) {
        target = point
        if (point.x != actor.worldX) facing = if (point.x < actor.worldX) -1 else 1
        if (currentAnimations()[0] != WALK) playAnimation(0, WALK, true)
    }

    private fun walk(dt: Float) {
        val step = target.minus(currentPosition())
        val length = hypot(step.x, step.y)
        if (length <= walkSpeed() * dt) {
            actor.worldX = target.x
            actor.worldZ = target.y
            setState(3)
            return
        }
        move(step.div(length), walkSpeed(), dt)
    }

    /** Moves by step times speed times dt, in x and depth. */
    fun move(step: Vector2, speed: Float, dt: Float) {
        actor.worldX += step.x * speed * dt
        actor.worldZ += step.y * speed * dt
    }

    /** The clip to turn with from the clip walkAnim; null turns without one. */
    open fun resolveWalkAnimation(walkAnim: String, legs: Boolean): String? = if (legs) "rotation/rotation" else null

    open fun getAnimationScale(i: Int, name: String) = 1f

    /** The step that grandpa's current clip takes him; only the dig does. */
    open fun getDigProgress() = 0f

    fun playAnimation(track: Int, name: String, loop: Boolean, mix: Boolean = false): SpineTrackEntry? {
        val entry = spineObject().setAnimation(track, name, loop, mix)
        entry.timeScale = getAnimationScale(track, name)
        return entry
    }

    /** Ends the state once the track's clip has completed. */
    fun updateAnimation(track: Int, dt: Float, onComplete: () -> Unit = {}) {
        val entry = spineObject().state.getCurrent(track)
        if (entry != null && !entry.isComplete) return
        onComplete()
        setState(3)
    }

    /**
     * Shows the actor called name beside grandpa, offset by offset (x, height) and layer in depth,
     * and plays its clip on the track from startTime at timeScale.
     */
    fun playAttachedAnimation(track: Int, layer: Int, name: String, startTime: Float, timeScale: Float, offset: Vector2) {
        val attached = container().getChildByNameOrNull(name) as? SpineActor ?: return
        attached.worldX = actor.worldX + offset.x
        attached.worldY = offset.y
        attached.worldZ = actor.worldZ + layer
        attached.isVisible = true
        val entry = attached.content.setAnimation(track, "animation", false, false)
        entry.timeScale = timeScale
        attached.content.update(startTime)
    }

    fun currentAnimations() = List(3) { spineObject().state.getCurrent(it)?.animationName ?: "" }

    fun waypoints() = Waypoints(landscape().getModel()!!)

    fun currentPosition() = Vector2(actor.worldX, actor.worldZ)

    /** -1 facing left, 1 facing right. */
    fun direction() = facing

    /** Seconds since the script started. */
    fun elapsedTime() = elapsed

    fun randomizer() = Random

    fun baseSpeed() = 1f

    fun speedFactor() = speedFactor

    fun walkSpeed() = WALK_SPEED * baseSpeed() * speedFactor

    /** How far the current state takes grandpa: its sub-state. */
    fun walkDistance() = subState.toFloat()

    fun spineObject() = actor.content

    private fun landscape() = (actor.context as LandscapeContext).landscape

    fun container() = landscape().getView()

    fun landscapeView() = landscape().getView()

    companion object {
        private const val DOOR = 2
        private const val WALK = "walk/walk"
        private const val WALK_SPEED = 50f
    }
}
