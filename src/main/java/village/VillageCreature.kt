package village

import core.Debug
import core.Direction
import landscapecontext.LandscapeContext
import math.Vector2
import math.Vector3
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.ActorScript
import skeleton.SpineActor
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Base of the dog's, horse's, cow's and cat's scripts: a queue of commands, each run as one state
 * of the actor. The base commands are 1 walk to a waypoint, 3 idle, 4 wait, 5 end of the sequence,
 * 6 hold a pose, 8 stop running, 11 walk to a waypoint plus the offset of 12 (x) and 13 (z), and
 * 16 run (1) or walk (0) on the walks that follow.
 */
open class VillageCreature(val actor: SpineActor) : ActorScript {
    val queue = ArrayDeque<Pair<Int, Int>>()
    private var state = 0
    private var stateParam = 0
    private var waitMs = 0L
    private var target = Vector2(0f)
    private val offset = Vector2(0f)
    private var path = Vector3(0f)
    private var pose = ""

    /** The facing: 1 left, 2 right. */
    var tier = 2
        private set

    /** The clip folder of the walk: "walk", "run", or another gait. */
    var animPrefix = "walk"
        private set

    private var depth = 0
    private var loopEnabled = false
    private var scaleValue = 1f
    private var walkRange = 60f
    private var runRange = 150f
    private var alphaValue = 1f
    private var volume = 1f
    private var speedFactor = 1f

    /** How far in front of a waypoint the creature stands. */
    fun setDepth(value: Int) {
        depth = value
    }

    /** With loop enabled, the end of a sequence goes back to idle; otherwise the actor leaves. */
    fun setLoopEnabled(value: Boolean) {
        loopEnabled = value
    }

    /** Scales the walk and run speeds. */
    fun setScaleValue(value: Float) {
        scaleValue = value
    }

    /** Units walked in a second. */
    fun setWalkRange(value: Float) {
        walkRange = value
    }

    /** Units run in a second. */
    fun setRunRange(value: Float) {
        runRange = value
    }

    /** The alpha the actor fades to. */
    fun setAlphaValue(value: Float) {
        alphaValue = value
    }

    /** The volume of the creature's sounds; the stand-in engine plays none. */
    fun setVolume(value: Float) {
        volume = value
    }

    /** How much faster than written the clips play. */
    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }

    fun getSpeedFactor() = speedFactor

    fun speed() = speedFactor

    fun getWalkSpeed() = walkRange * scaleValue

    fun getRunSpeed() = runRange * scaleValue

    open fun getMoveSpeed() = if (animPrefix == "run") getRunSpeed() else getWalkSpeed()

    fun sendCommand(code: Int, param: Int = 0) {
        queue.addLast(Pair(code, param))
    }

    fun currentState() = state

    fun setCurrentState(code: Int) {
        state = code
    }

    fun getStateParam() = stateParam

    fun setStateParam(param: Int) {
        stateParam = param
    }

    fun getWaitMs() = waitMs

    fun setWaitMs(ms: Long) {
        waitMs = ms
    }

    /** Idle, with nothing queued. */
    fun isReady() = state == 3 && queue.isEmpty()

    fun isLogging() = Debug.enabled

    override fun init() {
        setState(3)
    }

    override fun update(deltaTime: Long) {
        val dt = deltaTime / 1000f
        spine().alpha += (alphaValue - spine().alpha).coerceIn(-dt, dt)
        when (state) {
            1, 11 -> walk(dt)
            3 -> idle()
            4, 6 -> waitWhile(dt) {
                waitMs -= deltaTime
                waitMs <= 0L
            }
        }
    }

    open fun setState(code: Int, param: Int = 0) {
        state = code
        stateParam = param
        when (code) {
            1 -> walkTo(waypoints().getPoint(param).position)
            3 -> idle()
            4 -> waitMs = param.toLong()
            5 -> if (loopEnabled) setState(3) else {
                actor.isVisible = false
                state = 3
            }
            6 -> {
                waitMs = param.toLong()
                setAnimation(0, pose, true)
            }
            8 -> {
                stopRun()
                setState(3)
            }
            11 -> walkTo(waypoints().getPoint(param).position.add(offset))
            12 -> {
                offset.x = param.toFloat()
                setState(3)
            }
            13 -> {
                offset.y = param.toFloat()
                setState(3)
            }
            16 -> {
                if (param == 1) startRun() else stopRun()
                setState(3)
            }
        }
    }

    open fun getStateName(code: Int) = when (code) {
        1 -> "WALK"
        3 -> "IDLE"
        4 -> "WAIT"
        5 -> "END"
        6 -> "POSE"
        8 -> "RUN_OFF"
        11 -> "WALK_OFFSET"
        12 -> "OFFSET_X"
        13 -> "OFFSET_Z"
        16 -> "RUN_MODE"
        else -> code.toString()
    }

    /** Called when idle with nothing queued. */
    open fun playRandomSequence() {}

    private fun idle() {
        if (queue.isEmpty()) playRandomSequence()
        val next = queue.removeFirstOrNull() ?: return
        setState(next.first, next.second)
    }

    private fun walkTo(point: Vector2) {
        target = point.add(Vector2(0f, depth.toFloat()))
        if (target.x != actor.worldX) setMoveMode(if (target.x < actor.worldX) 1 else 2)
        if (names()[0] != "$animPrefix/default") setAnimation(0, "$animPrefix/default", true)
    }

    /** Eases the speed kept in path() toward the move speed and steps toward the target. */
    private fun walk(dt: Float) {
        val step = target.sub(runTarget())
        val current = abs(path.values[0])
        val speed = max(current + (getMoveSpeed() - current) * min(1f, dt * 4f), 10f)
        path.values[0] = speed * Direction.sign(tier)
        if (hypot(step.x, step.y) <= speed * dt) {
            actor.worldX = target.x
            actor.worldZ = target.y
            setState(3)
            return
        }
        step.normalize(speed * dt)
        actor.worldX += step.x
        actor.worldZ += step.y
    }

    /** Ends the state once done() says so. */
    fun waitWhile(dt: Float, done: () -> Boolean) {
        if (done()) setState(3)
    }

    /** Ends the state once the track's clip has completed. */
    fun updateTrack(track: Int, dt: Float, onComplete: () -> Unit = {}) {
        val entry = tracks()[track]
        if (entry != null && !entry.isComplete) return
        onComplete()
        setState(3)
    }

    /**
     * With playTransitions, the clip blends in from the one before by getBlendTime, and waits for
     * a clip that has not finished yet. Clips play at speed().
     */
    open fun setAnimation(trackIndex: Int, name: String, loop: Boolean, playTransitions: Boolean = false, firstTransitionsFix: Boolean = false): SpineTrackEntry? {
        val prev = tracks()[trackIndex]
        val entry = if (playTransitions && prev != null && !prev.loop && !prev.isComplete) {
            spine().addAnimation(trackIndex, name, loop)
        } else {
            spine().setAnimation(trackIndex, name, loop, false)
        }
        if (playTransitions && !(firstTransitionsFix && prev == null)) entry.mixDuration = getBlendTime(prev?.animationName ?: "", name)
        entry.timeScale = speed()
        return entry
    }

    open fun getBlendTime(cur: String, next: String) = spine().defaultMix

    fun fadeTrack(track: Int, duration: Float = 0f) {
        spine().clearTrack(track)
    }

    fun tracks() = List(3) { spine().state.getCurrent(it) }

    fun names() = tracks().map { it?.animationName ?: "" }

    fun setMoveMode(mode: Int) {
        tier = mode
    }

    /** Sets the gait and plays its clip. */
    fun setBaseAnim(name: String) {
        animPrefix = name
        setAnimation(0, "$name/default", true)
    }

    /** Sets the speed the creature moves at now, in its facing direction. */
    fun setTrackSpeed(speed: Float) {
        path.values[0] = speed * Direction.sign(tier)
    }

    fun startRun() {
        animPrefix = "run"
    }

    fun stopRun() {
        animPrefix = "walk"
    }

    fun resetPose() = spine().skeleton.setToSetupPose()

    /** Where the creature is: its x and depth z. */
    fun runTarget() = Vector2(actor.worldX, actor.worldZ)

    /** The creature's velocity: x, y and z units a second. */
    fun path() = path

    fun setPath(v: Vector3) {
        path = v
    }

    /** A world point (x, z) in the creature's walk plane; worldPoint turns it back. */
    fun localPoint(p: Vector2) = Vector2(p.x, p.y)

    fun worldPoint(p: Vector2) = Vector3(p.x, 0f, p.y)

    fun spine() = actor.content

    fun landscape() = (actor.context as LandscapeContext).landscape

    fun container() = landscape().getView()

    fun waypoints() = Waypoints(landscape().getModel()!!)

    fun attachStick(slot: String, region: String, rotation: Float, scale: Float, x: Float, y: Float, skewX: Float, skewY: Float, pivotX: Float, pivotY: Float, name: String) {
        spine().setAttachment(slot, name)
    }

    /** A random value in 0..1. */
    fun noise() = Random.nextFloat()

    /** The horse's, cow's and cat's visit: in from one side, [pose] held [ms] at waypoint [spot], off the other side. */
    protected fun visit(spot: Int, pose: String, ms: Int) {
        this.pose = pose
        val (from, to) = if (Random.nextBoolean()) Pair(24, 22) else Pair(22, 24)
        cross(from, to, Pair(1, spot), Pair(6, ms))
    }

    /** Shows the actor at waypoint [from] and sends it through [stops] to [to], where it leaves. */
    protected fun cross(from: Int, to: Int, vararg stops: Pair<Int, Int>) {
        val p = waypoints().getPoint(from).position
        actor.worldX = p.x
        actor.worldZ = p.y + depth
        actor.isVisible = true
        stops.forEach { sendCommand(it.first, it.second) }
        sendCommand(1, to)
        sendCommand(5)
    }
}
