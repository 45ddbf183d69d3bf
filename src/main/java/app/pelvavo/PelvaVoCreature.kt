/*
 * Drives a dog that carries a stick around the village scene, as a state machine layered on
 * VillageCreature. init() queues an entrance chosen by variant. setState() starts each
 * dog-specific state (codes from 1000 up), and update() advances it each frame until it sets
 * IDLE_NORMAL again. playRandomSequence() queues idle wandering between a fixed list of spot
 * waypoints, with weighted random actions between legs, while startSitAndWait(), playPutStick(),
 * startPassive() and endPassive() let other code script the fetch game. The jump follows a stick
 * thrown by the grandpa's DogCreature script and dispatches finishedEvent when it ends. The
 * setAnimation() override layers tail and head clips over the body clip, and stickAlpha both shows
 * the stick and marks whether it is held.
 */
package app.pelvavo

import core.Clock
import core.Debug
import core.Direction
import core.Logger
import creature.CreatureContext
import creature.DogCreature
import math.Vector2
import math.Vector3
import numeric.MathUtil
import randomness.CoinFlip
import randomness.WeightedRandom
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.SpineActor
import village.VillageCreature
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * variant selects the entrance in init(): 0 and 1 run the scripted START entrances, while 2 to 4
 * place the dog just past a view edge.
 */
class PelvaVoCreature(actor: SpineActor, val variant: Int) : VillageCreature(actor) {

    /**
     * Sum of the durations of the entrance clips added since the last reset, in trackDuration
     * units; the START states use it as the length of the whole entrance.
     */
    private var entranceDuration = 0f

    /**
     * Seconds spent in START2 or START3, grown by the clamped frame time; divided by
     * entranceDuration to get the progress ratio.
     */
    private var runTime = 0f

    /**
     * Set only by variant 4; switches getSpotIndices() to the second spot set and makes
     * playRandomSequence() leave through waypoint 32.
     */
    private var mirrored = false

    /**
     * While true, playRandomSequence() does nothing and setAnimation() picks from the smaller
     * passive tail and head sets.
     */
    private var passive = false

    /**
     * True from the start of DOG_STICK_JUMP until the jump ends; setState() clears it on every
     * state change, so only an active jump moves the actor along the throw.
     */
    private var jumping = false

    /**
     * Last alpha pushed to the stick slot; values above 0.5 are read as holding the stick, which
     * selects the head_stick head clip.
     */
    private var stickAlpha = 0f

    /**
     * Dispatched when a jump ends, either when update() reaches the landing point or from the jump
     * track's callback while the stick is hidden.
     */
    var finishedEvent: Signal = Signal()
        private set

    private val coinFlip = CoinFlip(1)

    /**
     * Shared by two uses: the entrance start in local coordinates for START1, START1R and START3,
     * and the runTarget() at take-off for DOG_STICK_JUMP.
     */
    private var startPos = Vector2(0f)

    /**
     * World x and depth that the START1 entrance walks toward; rightTarget serves START1R. The 2D
     * y field is used as worldZ.
     */
    private val leftTarget = Vector2(-371.10938f, 410f)

    private val rightTarget = Vector2(218.96875f, 410f)

    /**
     * Changed only by DOG_STICK_ALLOW_HEAD; when false, walk, run and stand clips fade the head
     * track instead of starting a head clip.
     */
    private var headEnabled = true

    /**
     * Index 0 is the body jump played on track 0, index 1 the head jump layered on track 2;
     * getMoveSpeed(), getBlendTime() and setAnimation() all match against these.
     */
    private val jumpAnimations = arrayOf("jump/default", "jump/default_head_jump")

    /**
     * The speed factor of 2 set here feeds the turn exit in update(), where the new path speed is
     * getSpeedFactor() * 0.25.
     */
    init {
        setDepth(2)
        setLoopEnabled(true)
        setScaleValue(1f)
        setWalkRange(100f)
        setRunRange(220f)
        setAlphaValue(1f)
        setVolume(1f)
        setSpeedFactor(2f)
    }

    /**
     * Every branch queues its commands before super.init() runs. The spine starts fully
     * transparent; only START1 and START1R set alpha back to 1.
     */
    override fun init() {
        spine().alpha = 0f
        attachStick("Stick/stick", "Stick/stick", 0f, DogCreature.dogScale.y / actor.scale, -20f, 0f, 0f, 0f, 0f, 0f, "stick")
        when (variant) {
            0 -> {
                // Variant 0: a scripted run from waypoint 10 toward leftTarget, a passive-movement
                // clip, then the profile run to waypoint 0 handled by START3.
                sendCommand(DOG_STICK_START1, 0)
                sendCommand(DOG_STICK_START2, 0)
                sendCommand(DOG_STICK_START3, 0)
            }
            1 -> {
                // Variant 1 mirrors variant 0 toward rightTarget and waypoint 23, then queues
                // command 1 for waypoint 5 and a turn to side 1.
                sendCommand(DOG_STICK_START1R, 0)
                sendCommand(DOG_STICK_START2, 0)
                sendCommand(DOG_STICK_START3R, 0)
                sendCommand(1, 5)
                sendCommand(DOG_STICK_TURN, 1)
            }
            2 -> {
                // Enter from the right edge of the view
                val point = Point(landscape().getView().rect.getWidth(), 0f)
                // Waypoint 0 bounds the start: after the push of 100 units past the right edge,
                // max() keeps the dog at least as far right as that waypoint.
                val limit = waypoints().getPoint(0).position
                // Depth comes from waypoint 24's y, because waypoint positions keep depth in their
                // y field.
                actor.worldZ = waypoints().getPoint(24).position.y
                // The view's right edge is converted from global to container coordinates before
                // it becomes the screen x.
                actor.screenX = container().globalToLocal(point, point).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, limit.x)
                setMoveMode(1)
                resetPose()
                setBaseAnim("run")
                setTrackSpeed(getWalkSpeed())

                sendCommand(1, 5)
                sendCommand(DOG_STICK_TURN, 1)
            }
            3 -> {
                // Enter from the left edge of the view
                val point = Point(0f, 0f)
                // Mirror of variant 2: 100 units past the left edge, clamped with min() so it is
                // no further right than waypoint 1.
                val limit = waypoints().getPoint(1).position
                actor.worldZ = waypoints().getPoint(24).position.y
                actor.screenX = container().globalToLocal(point, point).x
                actor.worldX -= 100f
                actor.worldX = min(actor.worldX, limit.x)
                setMoveMode(2)
                resetPose()
                setBaseAnim("run")
                setTrackSpeed(getWalkSpeed())

                // Queues a trip to the last spot and a turn, then back to the first spot and
                // another turn.
                sendCommand(1, getSpotIndices().last())
                sendCommand(DOG_STICK_TURN, 0)
                sendCommand(1, getSpotIndices().first())
                sendCommand(DOG_STICK_TURN, 1)
            }
            4 -> {
                // Set before getSpotIndices() is read below, so this variant uses the mirrored
                // spot set.
                mirrored = true
                val point = Point(landscape().getView().rect.getWidth(), 0f)
                // Clamped against mirrored spot 1 and placed at the depth of mirrored spot 4.
                val limit = waypoints().getPoint(getSpotIndices()[1]).position
                actor.worldZ = waypoints().getPoint(getSpotIndices()[4]).position.y
                actor.screenX = container().globalToLocal(point, point).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, limit.x)
                setMoveMode(1)
                resetPose()
                setBaseAnim("run")
                setTrackSpeed(getWalkSpeed())

                sendCommand(1, getSpotIndices()[0])
                sendCommand(DOG_STICK_TURN, 1)
            }
        }
        super.init()
    }

    /**
     * Queues one leg of the idle wander and returns the new spot index (into getSpotIndices(), not
     * a waypoint id) and facing, where 2 means toward higher indices and 1 toward lower. The
     * target is drawn by rejection sampling: with iFrom 1 and t 2 only 2, 3 or 4 pass, while at an
     * end (iFrom 4 with t 2) any other index passes, which turns the dog round. A change of facing
     * waits on the tail and head tracks and queues a turn; a weighted idle action and the move
     * follow.
     */
    private fun pickNextStep(iFrom: Int, tFrom: Int, rand: Random): Pair<Int, Int> {
        var i = iFrom
        var t = tFrom
        // Prefer a spot further along the current direction when there is one
        if (t == 2 && i < getSpotIndices().size - 1) {
            // Each loop ends, because the five-entry spot list always holds an index that passes
            // its test.
            while (i <= iFrom) {
                i = rand.nextInt(getSpotIndices().size)
            }
        } else if (t == 1 && i > 0) {
            while (i >= iFrom) {
                i = rand.nextInt(getSpotIndices().size)
            }
        } else {
            while (i == iFrom) {
                i = rand.nextInt(getSpotIndices().size)
            }
        }
        // The side of iFrom that the new index lies on sets the facing.
        val nt = if (i > iFrom) 2 else 1
        if (nt != t) {
            sendCommand(DOG_STICK_WAIT_TAIL, 0)
            sendCommand(DOG_STICK_WAIT_HEAD, 0)
            // (sign + 1) / 2 maps a sign of -1 to 0 and +1 to 1, the param form that
            // DOG_STICK_TURN compares against.
            sendCommand(DOG_STICK_TURN, (Direction.sign(nt) + 1) / 2)
            t = nt
        }
        // Weighted choice of an idle action, 0 means none
        val action = WeightedRandom(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),
                Pair(0.5f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(1.5f, 8)
            )
        ).next()
        // The weights sum to 9.75, so no action comes out about 21% of the time (2 of 9.75), and a
        // howl or a bark each about 5%.
        when (action) {
            1 -> {
                sendCommand(DOG_STICK_SIT, 0)
                // nextInt's upper bound is exclusive, so these params run from 100 to 4999 and 100
                // to 3999.
                sendCommand(4, rand.nextInt(100, 5000))
                sendCommand(DOG_STICK_EAR, 0)
                sendCommand(4, rand.nextInt(100, 4000))
            }
            2 -> {
                sendCommand(DOG_STICK_SIT, 0)
                sendCommand(4, rand.nextInt(100, 3000))
                sendCommand(DOG_STICK_FRIENDS, 0)
                sendCommand(4, rand.nextInt(5000, 15000))
            }
            3 -> {
                // One third each: the first dig, the second, or both in a row.
                when (rand.nextInt(3)) {
                    0 -> sendCommand(DOG_STICK_DIGS1, 0)
                    1 -> sendCommand(DOG_STICK_DIGS2, 0)
                    2 -> {
                        sendCommand(DOG_STICK_DIGS1, 0)
                        sendCommand(DOG_STICK_DIGS2, 0)
                    }
                }
            }
            4 -> {
                sendCommand(DOG_STICK_SIT, 0)
                sendCommand(4, rand.nextInt(100, 5000))
                sendCommand(DOG_STICK_HOWLS, 0)
                sendCommand(4, rand.nextInt(100, 4000))
            }
            5 -> sendCommand(DOG_STICK_BARK, 0)
            6 -> {
                // Waits on the head track before sniffing; while sniffing, getMoveSpeed() moves
                // the dog at 0.8 of run speed.
                sendCommand(DOG_STICK_WAIT_HEAD)
                sendCommand(DOG_STICK_SNIFF)
            }
            7 -> sendCommand(DOG_STICK_SHAKE, 0)
            8 -> {
                sendCommand(DOG_STICK_SIT, 0)
                sendCommand(4, rand.nextInt(5000, 8000))
            }
        }
        // Command 1 gets the waypoint id behind the chosen spot and is queued after the action, so
        // the dog acts before moving on.
        sendCommand(1, getSpotIndices()[i])
        return Pair(i, t)
    }

    /**
     * Waypoint ids in wander order; pickNextStep() and playRandomSequence() read the index order
     * as direction, so reordering changes which way the dog faces.
     */
    private fun getSpotIndices(): Array<Int> {
        if (mirrored) return arrayOf(15, 11, 29, 30, 31)
        return arrayOf(5, 0, 23, 1, 21)
    }

    /**
     * Speed for the body clip on track 0, or 0 with no track or no clip name. Entrance clips use a
     * fixed 40, and turn_walking_start falls from 40 to 0 over its length (20 halfway).
     */
    override fun getMoveSpeed(): Float {
        val track = spine().state.getCurrent(0)
        var speed = 0f
        if (track != null) {
            val anim = track.animationName
            if (anim != null) {
                when (anim) {
                    "idle/shakes_off" -> {
                        val p = track.trackTime / track.trackDuration
                        // Shaking stands still until 82% of the clip, then moves at run speed.
                        if (p > 0.82f) {
                            speed = getRunSpeed()
                        }
                    }
                    "run/end" -> speed = getRunSpeed()
                    "idle/sniffing" -> speed = getRunSpeed() * 0.8f
                    "walk/stay" -> {}
                    jumpAnimations[0] -> {
                        val p = track.trackTime / track.trackDuration
                        // The jump moves at walk speed for the first 4/11 of its length and at run
                        // speed after; a 1.1 clip switches at 0.4.
                        speed = if (p < 4f/11f) getWalkSpeed() else getRunSpeed()
                    }
                    "entrance_script/start_run",
                    "entrance_script/run",
                    "entrance_script/end_run",
                    "entrance_script/walking" -> speed = 40f
                    "entrance_script/turn_walking_start" -> {
                        val f = track.trackTime / track.trackDuration
                        speed = 40f * (1f - f)
                    }
                    else -> speed = super.getMoveSpeed()
                }
            }
        }
        return speed
    }

    /**
     * Codes below DOG_STICK_TURN belong to the base class; from 1000 up this records the state and
     * param, then starts the matching clip or movement. Branches with nothing to do call
     * setState(IDLE_NORMAL) at once, and update() finishes the others.
     */
    override fun setState(code: Int, param: Int) {
        if (isLogging() && Debug.enabled) Logger.log("===" + actor.name + ".setState(" + getStateName(code) + ", " + param + ")")
        if (code < DOG_STICK_TURN) {
            super.setState(code, param)
            return
        }
        // Captured before it is overwritten, because the WAIT states keep it as their param.
        val statePrev = currentState()
        setCurrentState(code)
        setStateParam(param)
        // Any new state ends a jump in progress.
        jumping = false
        when (currentState()) {
            DOG_STICK_TURN -> {
                // Already facing the requested side, so the turn is skipped; otherwise the stick
                // is hidden and the turn clip for the current prefix plays.
                if (param == (Direction.sign(tier) + 1) / 2) {
                    setState(IDLE_NORMAL)
                }
                else {
                    setStickAlpha(0f)
                    setAnimation(0, "$animPrefix/turn", false)
                }
            }
            DOG_STICK_START1 -> {
                // Starts at waypoint 10, then adds the entrance clips one by one, summing their
                // lengths into entranceDuration.
                val start = waypoints().getPoint(10).position
                actor.worldX = start.x
                actor.worldZ = start.y
                setMoveMode(2)
                resetPose()
                setBaseAnim("run")
                setTrackSpeed(getWalkSpeed())

                spine().alpha = 1f
                entranceDuration = 0f
                runTime = 0f
                addEntranceTrack("entrance_script/start_run")
                for (i in 0..3) {
                    addEntranceTrack("entrance_script/run")
                }
                addEntranceTrack("entrance_script/end_run")
                for (i in 0..7) {
                    addEntranceTrack("entrance_script/walking")
                }
                addEntranceTrack("entrance_script/turn_walking_start")
                startPos = localPoint(waypoints().getPoint(10).position)
                val target = localPoint(leftTarget)
                val pathVector = path()
                // Path velocity is the distance to the target over entranceDuration / speed(); a
                // local offset of (300, 0) over a ratio of 6 gives (50, 0), stored as the path's x
                // and z.
                val velocity = target.sub(startPos).div(entranceDuration / speed())
                pathVector.values[0] = velocity.x
                pathVector.values[2] = velocity.y
            }
            DOG_STICK_START1R -> {
                // Starts 213.28125 units left of waypoint 11 and adds one more run clip than
                // START1.
                val start = waypoints().getPoint(11).position.sub(Vector2(213.28125f, 0f))
                actor.worldX = start.x
                actor.worldZ = start.y
                setMoveMode(1)
                resetPose()
                setBaseAnim("run")
                setTrackSpeed(getWalkSpeed())

                spine().alpha = 1f
                entranceDuration = 0f
                runTime = 0f
                addEntranceTrack("entrance_script/start_run")
                for (i in 0..4) {
                    addEntranceTrack("entrance_script/run")
                }
                addEntranceTrack("entrance_script/end_run")
                for (i in 0..7) {
                    addEntranceTrack("entrance_script/walking")
                }
                addEntranceTrack("entrance_script/turn_walking_start")
                startPos = localPoint(start)
                val target = localPoint(rightTarget)
                val pathVector = path()
                val velocity = target.sub(startPos).div(entranceDuration / speed())
                pathVector.values[0] = velocity.x
                pathVector.values[2] = velocity.y
            }
            DOG_STICK_START3R,
            DOG_STICK_START3 -> {
                entranceDuration = 0f
                runTime = 0f
                // Starts from wherever the earlier entrance left the actor; update() then eases it
                // to waypoint 0 or 23.
                startPos = localPoint(Vector2(actor.worldX, actor.worldZ))
                addEntranceTrack("entrance_script/turn_walking_end")
                addEntranceTrack("entrance_script/turn_start_run_profile")
            }
            DOG_STICK_START2 -> {
                entranceDuration = 0f
                runTime = 0f
                // Only the clip plays here; update() ends the state once runTime * speed() reaches
                // entranceDuration.
                addEntranceTrack("entrance_script/turn_walking_passive_movement")
            }
            DOG_STICK_STOP_RUN -> {
                stopRun()
                // getMoveSpeed() keeps run speed while run/end plays.
                setAnimation(0, "run/end", false, true)
            }
            DOG_STICK_START_RUN -> {
                startRun()
                setAnimation(0, "run/start", false, false)
            }
            DOG_STICK_JUMP -> {
                setAnimation(0, jumpAnimations[0], false, true)
                // The take-off point for update()'s interpolation toward the stick.
                startPos = runTarget()
                jumping = true
            }
            DOG_STICK_PEEING -> setAnimation(0, "idle/peeing", false, true)
            DOG_STICK_SIT -> setAnimation(0, "idle/seat_start", false, true)
            DOG_STICK_EAR -> setAnimation(0, "idle/scratching_behind_the_ear", false, true)
            DOG_STICK_GETUP -> {
                // These idle clips zero the path first, so the dog stays put while they play.
                setPath(Vector3(0f))
                setAnimation(0, "idle/getting_up", false, true)
            }
            DOG_STICK_LIE -> {
                setPath(Vector3(0f))
                setAnimation(0, "idle/lie_down", false, true)
            }
            DOG_STICK_HOWLS -> {
                setPath(Vector3(0f))
                setAnimation(0, "idle/howls", false, true)
            }
            DOG_STICK_FRIENDS -> {
                setPath(Vector3(0f))
                setAnimation(0, "idle/be_friends", false, true)
            }
            DOG_STICK_DIGS1 -> setAnimation(0, "idle/digs", false, true)
            DOG_STICK_DIGS2 -> setAnimation(0, "idle/digs_active", false, true)
            DOG_STICK_WALKING_ON_LEGS -> setAnimation(0, "idle/walking_on_hind_legs", false, true)
            DOG_STICK_BARK -> setAnimation(0, "idle/barks", false, true)
            DOG_STICK_SNIFF -> setAnimation(0, "idle/sniffing", false, true)
            DOG_STICK_SHAKE -> setAnimation(0, "idle/shakes_off", false, true)
            DOG_STICK_STAY -> setAnimation(0, "walk/stay", false, false)
            DOG_STICK_PUT_STICK -> {
                setAnimation(0, "walk/stay", false, false)
                // The body stands while the head lowers the stick on track 2; update() ties the
                // stick's alpha to that clip's progress.
                setAnimation(2, "idle/head_stick_down", false, false)
            }
            DOG_STICK_TURN_WALK2RUN -> {
                // Same side test as DOG_STICK_TURN, but a real turn also starts running and plays
                // the walk-run-walk turn clip.
                if (param == (Direction.sign(tier) + 1) / 2) {
                    setState(IDLE_NORMAL)
                }
                else {
                    setStickAlpha(0f)
                    startRun()
                    setAnimation(0, "walk/turn_walk_run_walk", false)
                }
            }
            DOG_STICK_WAIT_TAIL -> {
                // Gives the tail 300 ms to fade; the param keeps the previous state, and update()
                // counts the wait down only when that is non-zero.
                setWaitMs(300)
                fadeTrack(1, getWaitMs() * 0.001f)
                setStateParam(statePrev)
            }
            DOG_STICK_WAIT_HEAD -> {
                // With no head clip or a finished one, track 2 is cleared at once and the state
                // ends; otherwise the head clip runs at triple speed to shorten the wait.
                val headTrack = tracks()[2]
                if (headTrack == null || headTrack.isComplete) {
                    fadeTrack(2, 0f)
                    setState(IDLE_NORMAL)
                }
                else {
                    headTrack.timeScale = 3f
                    setStateParam(statePrev)
                }
            }
            DOG_STICK_ALLOW_HEAD -> {
                // Any non-zero param re-enables head clips.
                headEnabled = param != 0
                setState(IDLE_NORMAL)
            }
        }
    }

    /**
     * Crossfade time between body clips, where the first matching rule wins, so order matters.
     * idle/seat into the jump gets 0.5 before the general idle rule's 0.3, and the head jump into
     * idle/head_stick gets 0.2 before any head_stick target gets 0.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        if (cur == "walk/stay" && next.startsWith("walk/turn")) return 0.3f
        if (cur == "walk/default" && next.startsWith("walk/turn")) return 0.1f
        if (cur == "run/default" && next == "run/turn") return 0.1f
        if (cur == "run/start" && next == "run/default") return 0.2f
        if (cur == "run/end" && next == "walk/stay") return 0.25f
        if (cur == "run/default" && next == "walk/default") return 0.25f
        if (cur == "walk/default" && next.startsWith("walk/stay")) return 0.3f
        if (cur == "walk/stay" && next.startsWith("walk/default")) return 0.6f
        if (cur == "idle/sniffing" && next == "walk/default") return 0.1f
        if (cur == jumpAnimations[1] && next == "idle/head_stick") return 0.2f
        if (cur == "idle/seat" && next == jumpAnimations[0]) return 0.5f
        if (cur.startsWith("idle/") && next == jumpAnimations[0]) return 0.3f
        if (cur.startsWith("idle/") && next == "run/start") return 0.3f
        if (cur.startsWith("idle/") && next == "walk/default") return 0.7f
        if (cur == jumpAnimations[0] && next == "run/end") return 0.2f
        if (next.startsWith("idle/head_stick")) return 0f
        if (next.startsWith("idle/tail_") || next.startsWith("idle/head_")) return 0.5f
        return super.getBlendTime(cur, next)
    }

    /**
     * Follows container child "grandpa" to its SpineActor, that actor's script as a
     * CreatureContext, then its current script as a DogCreature; returns null if any link is
     * missing or of another type, and callers then skip the grandpa logic.
     */
    private fun findGrandpaBehavior() : DogCreature? {
        val village = container()
        val grandpa = village.getChildByNameOrNull("grandpa") as? SpineActor ?: return null

        val behavior = grandpa.script as? CreatureContext ?: return null

        return behavior.getCurrentScript() as? DogCreature
    }

    /**
     * Advances the current state one frame after the base update. Most states return from their
     * own branch; only DOG_STICK_TURN and DOG_STICK_TURN_WALK2RUN pass the empty branch to the
     * final block, which flips the facing once the turn clip is done.
     */
    override fun update(deltaTime: Long) {
        super.update(deltaTime)
        // Frame time in seconds, capped at 0.1 so a long stall cannot jump the dog; a 250 ms frame
        // counts as 0.1.
        val dt = min(deltaTime * 0.001f, 0.1f)
        val ts = tracks()[0]
        val state = currentState()
        // Nominal jump length of 1, compared with trackTime to stretch the jump to the throw.
        val jumpDuration = 30 / 30f
        if (state == IDLE_NORMAL) {
            // Idle hands each frame back to the base class's idle state.
            super.setState(IDLE_NORMAL, 0)
            return
        }
        if (state == DOG_STICK_TURN) run turn@{
            // Keep close to the grandpa's depth while near him
            val grandpaBehavior = findGrandpaBehavior() ?: return@turn
            // Depth eases toward the grandpa's within 100 units of x: at 0 apart it takes his z
            // plus 6 * noise() - 3, at 50 it moves halfway, and at 100 or more it stays.
            val offsetX = abs(actor.worldX - grandpaBehavior.actor.worldX)
            val offsetIntensity = (offsetX / 100f).coerceAtLeast(0f).coerceAtMost(1f)
            val targetZ = grandpaBehavior.actor.worldZ + (6f * noise() - 3f)
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * offsetIntensity
        }
        if (state == DOG_STICK_JUMP) {
            val rt = runTarget()
            updateTrack(0, dt) {
                // The callback ends the jump here if the stick is still hidden.
                if (stickAlpha < 0.5f) {
                    finishedEvent.dispatch()
                    jumping = false
                    setStickAlpha(1f)
                }
            }
            // Get thrown stick current target
            val behavior = findGrandpaBehavior() ?: return
            val range = behavior.throwRange
            val landingTime = behavior.throwTime / 1.3f
            val throwTarget = behavior.getStickPosition(range)

            // moveParam works out to landingTime / range clamped to 0..1. With range 2 and
            // throwTime 1.3, landingTime is 1, moveParam 0.5 and timeLeft 2.6 - 1.3 = 1.3.
            val timeLeft = 1.3f * range - behavior.throwTime
            val moveParam = (1f - ((range - landingTime) / range).coerceAtLeast(0f).coerceAtMost(1f))
            if (jumping) {
                val track = tracks()[0] ?: return
                // Body and head clips are rescaled so the rest of the nominal jump fills timeLeft:
                // trackTime 0.35 with timeLeft 1.3 gives 0.5, and the 0.001 floor keeps the scale
                // positive past the nominal end.
                val rateShift = max((jumpDuration - track.trackTime) / timeLeft, 0.001f)
                track.timeScale = rateShift
                tracks()[2]?.timeScale = rateShift
                val delta = throwTarget.add(DogCreature.dogOffset)
                // x interpolates from the take-off point to the stick plus dogOffset; height
                // scales from 0 up to the target's y.
                actor.worldX = startPos.x + (delta.x - startPos.x) * moveParam
                actor.worldY = (delta.y - 0f) * moveParam + 0f
                // Landing hands horizontal motion to the path, using how far runTarget() moved
                // since the start of this update, over dt and never negative.
                if (moveParam > 0.99999f) {
                    path().values[0] = max((runTarget().x - rt.x) / dt, 0f)
                    track.timeScale = 1f
                    finishedEvent.dispatch()
                    jumping = false
                    setStickAlpha(1f)
                }
            }
            return
        }
        if (state == DOG_STICK_START1 || state == DOG_STICK_START1R) {
            // Each frame moves dt * getMoveSpeed() toward the target, measured from runTarget();
            // at speed 40 and dt 0.1 that is 4 units. The state ends once track 0 has no clip or
            // its clip completes.
            val step = (if (state == DOG_STICK_START1) leftTarget else rightTarget).sub(runTarget()).apply { normalize(1f) }.mul(dt * getMoveSpeed())
            actor.worldX += step.x
            actor.worldZ += step.y
            if (ts == null || ts.isComplete) {
                setState(IDLE_NORMAL)
            }
            return
        }
        if (state == DOG_STICK_START2) {
            runTime += dt
            // Progress is clamped to 0..1; if speed() is 1, 2 s into a 4-long entrance gives 0.5.
            val timeRatio = (runTime * speed() / entranceDuration).coerceAtLeast(0f).coerceAtMost(1f)
            if (timeRatio >= 1f) {
                setState(IDLE_NORMAL)
            }
            return
        }
        if (state == DOG_STICK_START3 || state == DOG_STICK_START3R) {
            runTime += dt
            val timeRatio = (runTime * speed() / entranceDuration).coerceAtLeast(0f).coerceAtMost(1f)
            val target = localPoint(waypoints().getPoint(if (state == DOG_STICK_START3) 0 else 23).position)
            // x eases by ratio^1.9 and depth by ratio^2 in local coordinates, so both start
            // slowly; at ratio 0.5 depth is a quarter of the way and x about 27%.
            val p1 = Vector2(startPos.x + (target.x - startPos.x) * timeRatio.pow(1.9f), startPos.y + (target.y - startPos.y) * (timeRatio * timeRatio))
            // Back in world space, the point's x and z (values 0 and 2) become worldX and worldZ.
            val p2 = worldPoint(p1)
            val pos = Vector2(p2.values[0], p2.values[2])
            actor.worldX = pos.x
            actor.worldZ = pos.y
            if (timeRatio >= 1f) {
                setState(IDLE_NORMAL)
                // Leaves moving 140 units along x toward the exit side, positive after START3 and
                // negative after START3R.
                setMoveMode(if (state == DOG_STICK_START3) 2 else 1)
                setPath(Vector3(if (state == DOG_STICK_START3) 140f else -140f, 0f, 0f))
            }
            return
        }
        // Regular moving states
        if (state == DOG_STICK_STOP_RUN ||
            state == DOG_STICK_START_RUN ||
            state == DOG_STICK_PEEING ||
            state == DOG_STICK_SIT ||
            state == DOG_STICK_EAR ||
            state == DOG_STICK_GETUP) {
            updateTrack(0, dt)
            return
        }
        else {
            if (state == DOG_STICK_BARK ||
                state == DOG_STICK_SNIFF ||
                state == DOG_STICK_SHAKE ||
                state == DOG_STICK_DIGS1 ||
                state == DOG_STICK_DIGS2 ||
                state == DOG_STICK_LIE ||
                state == DOG_STICK_HOWLS ||
                state == DOG_STICK_WALKING_ON_LEGS ||
                state == DOG_STICK_FRIENDS
            ) {
                updateTrack(0, dt)
                return
            }
            else if (state == DOG_STICK_TURN_WALK2RUN || state == DOG_STICK_TURN) {

            }
            else if (state == DOG_STICK_PUT_STICK) {
                val headTrack = tracks()[2]
                if (headTrack != null) {
                    // Stick alpha follows the head-down clip's progress within one loop (modulo 1)
                    // through linearStep with edges 0.55 then 0.45; when that clip completes the
                    // stick is hidden.
                    setStickAlpha(MathUtil.linearStep(headTrack.trackTime / headTrack.trackDuration % 1f, 0.55f, 0.45f))
                }
                updateTrack(2, dt) {
                    setStickAlpha(0f)
                }
                return
            }
            else if (state == DOG_STICK_STAY) {
                updateTrack(0, dt)
                return
            }
            else if (state == DOG_STICK_WAIT_TAIL) {
                if (getStateParam() != 0) {
                    waitWhile(dt) {
                        // Counts down at most 50 ms per call, so the 300 ms wait lasts at least
                        // six frames however long they are.
                        setWaitMs(getWaitMs() - min(50L, deltaTime))
                        getWaitMs() <= 0L
                    }
                    return
                }
                // A previous state code of 0 ends the wait at once.
                setState(IDLE_NORMAL)
                return
            }
            else if (state == DOG_STICK_WAIT_HEAD) {
                if (getStateParam() != 0) {
                    updateTrack(2, dt) {
                        // When the sped-up head clip completes, track 2 is faded out at once.
                        fadeTrack(2, 0f)
                    }
                    return
                }
                setState(IDLE_NORMAL)
                return
            }
            else {
                return
            }
        }
        // The turn is over: face the other way and go on idling
        if (ts == null || ts.isComplete) {
            // Faces the opposite of tier and drifts at getSpeedFactor() * 0.25 times sign(tier);
            // with the factor of 2 set in the init block that is 0.5.
            setMoveMode(Direction.opposite(tier))
            setPath(Vector3(getSpeedFactor() * 0.25f * Direction.sign(tier), 0f, 0f))
            resetPose()
            setState(IDLE_NORMAL)
        }
    }
    /**
     * Queues a whole idle wander: a stop if running, then 5 to 9 legs from pickNextStep() starting
     * at spot 1 facing 2, then a run out and command 5. The random source is seeded with the
     * clock's millisecond time.
     */
    override fun playRandomSequence() {
        if (passive) return
        val r = Random(Clock.currentTimeMillis())
        if (animPrefix == "run") sendCommand(DOG_STICK_STOP_RUN, 0)
        var index = 1
        var t = 2
        // nextInt(5, 10) excludes 10, so 5 to 9 legs.
        val steps = r.nextInt(5, 10)
        for (i in 0..<steps) {
            val d = pickNextStep(index, t, r)
            index = d.first
            t = d.second
        }
        if (mirrored) {
            // The mirrored set leaves through waypoint 32, turning to side 1 first if the last leg
            // faced 1.
            if (t == 1) sendCommand(DOG_STICK_TURN, 1)
            sendCommand(DOG_STICK_START_RUN, 0)
            sendCommand(1, 32)
        }
        else {
            sendCommand(DOG_STICK_START_RUN, 0)
            if (t == 2) {
                // Unmirrored, the dog runs on to the end spot for its facing if not already there,
                // then to waypoint 22 when facing 2 or 24 when facing 1.
                if (index < 4) sendCommand(1, getSpotIndices()[4])
                sendCommand(1, 22)
            }
            else {
                if (index > 0) sendCommand(1, getSpotIndices()[0])
                sendCommand(1, 24)
            }
        }
        sendCommand(5, 0)
    }

    /**
     * Names for log lines; codes without a name here go to the base class.
     */
    override fun getStateName(code: Int) = when (code) {
        DOG_STICK_START1 -> "START1"
        DOG_STICK_START2 -> "START2"
        DOG_STICK_START3 -> "START3"
        DOG_STICK_TURN -> "TURN"
        DOG_STICK_BARK -> "BARKS"
        DOG_STICK_SNIFF -> "SNIFF"
        DOG_STICK_SHAKE -> "SHAKES"
        DOG_STICK_START_RUN -> "START_RUN"
        DOG_STICK_STOP_RUN -> "STOP_RUN"
        DOG_STICK_JUMP -> "JUMP"
        DOG_STICK_PEEING -> "PEEING"
        DOG_STICK_SIT -> "SIT"
        DOG_STICK_STAY -> "STAY"
        DOG_STICK_EAR -> "SCRATCHING"
        DOG_STICK_START1R -> "START1R"
        DOG_STICK_START3R -> "START3R"
        DOG_STICK_GETUP -> "GETUP"
        DOG_STICK_LIE -> "LIE_DOWN"
        DOG_STICK_DIGS1 -> "DIGS1"
        DOG_STICK_DIGS2 -> "DIGS2"
        DOG_STICK_HOWLS -> "HOWLS"
        DOG_STICK_FRIENDS -> "FRIENDS"
        DOG_STICK_WALKING_ON_LEGS -> "WALKING_ON_LEGS"
        DOG_STICK_PUT_STICK -> "PUT_STICK"
        DOG_STICK_TURN_WALK2RUN -> "TURN_WALK2RUN"
        DOG_STICK_WAIT_TAIL -> "WAIT_TAIL"
        DOG_STICK_WAIT_HEAD -> "WAIT_HEAD"
        DOG_STICK_ALLOW_HEAD -> "ALLOW_HEAD"
        else -> super.getStateName(code)
    }

    /**
     * The stick slot's color transform gets stickAlpha as its fourth value, with the other seven
     * values fixed.
     */
    private fun setStickAlpha(x: Float) {
        stickAlpha = x
        spine().setSlotColorTransform("Stick/stick", floatArrayOf(1f, 1f, 1f, stickAlpha, 0f, 0f, 0f, 0f))
    }

    /**
     * Plays the clip on track 0 and adds its duration to entranceDuration; a null entry adds
     * nothing.
     */
    private fun addEntranceTrack(name: String) {
        val track = setAnimation(0, name, false, true)
        entranceDuration += track?.trackDuration ?: 0f
    }

    /**
     * Does nothing unless passive; otherwise hides the stick and empties the command queue.
     */
    fun endPassive() {
        if (!passive) return
        passive = false
        setStickAlpha(0f)
        queue.clear()
    }

    /**
     * Scripted trip to waypoint 5 and then to spot, ending seated, with head clips off from the
     * first ALLOW_HEAD (0) to the last (1). The coin flip picks one of two openings: base commands
     * 12, 13 and 11 followed by a turn and a run start, or a single walk-to-run turn.
     */
    fun startSitAndWait(spot: Int, stickLength: Int) {
        sendCommand(DOG_STICK_ALLOW_HEAD, 0)
        if (coinFlip.flip()) {
            sendCommand(12, 0)
            sendCommand(13, -3)
            sendCommand(11, 1)
            sendCommand(DOG_STICK_WAIT_TAIL)
            sendCommand(DOG_STICK_WAIT_HEAD)
            sendCommand(DOG_STICK_TURN, 0)
            sendCommand(DOG_STICK_START_RUN)
        }
        else {
            sendCommand(DOG_STICK_WAIT_TAIL, 0)
            sendCommand(DOG_STICK_WAIT_HEAD, 0)
            sendCommand(DOG_STICK_TURN_WALK2RUN, 0)
        }
        sendCommand(1, 5)
        sendCommand(DOG_STICK_WAIT_TAIL, 0)
        sendCommand(DOG_STICK_WAIT_HEAD, 0)

        sendCommand(DOG_STICK_TURN, 1)
        sendCommand(DOG_STICK_STOP_RUN, 0)
        sendCommand(1, spot)
        sendCommand(DOG_STICK_SIT, 0)
        sendCommand(DOG_STICK_ALLOW_HEAD, 1)
    }

    /**
     * Queues command 4 with 1500, the jump toward the thrown stick, base commands 12, 13, 16, 11
     * and 16 again, then standing and lowering the stick.
     */
    fun playPutStick() {
        sendCommand(4, 1500)
        sendCommand(DOG_STICK_JUMP)
        sendCommand(12, -70)
        sendCommand(13, -3)
        sendCommand(16, 1)
        sendCommand(11, 1)
        sendCommand(16, 0)
        sendCommand(DOG_STICK_STAY, 0)
        sendCommand(DOG_STICK_PUT_STICK, 0)
    }

    /**
     * Sets passive and clears the queue, so playRandomSequence() adds no wanders, then queues a
     * run to waypoint 5, a turn, command 8, waypoint 0 and a sit. setState(IDLE_NORMAL) ends the
     * current state at once.
     */
    fun startPassive() {
        passive = true
        queue.clear()
        sendCommand(DOG_STICK_START_RUN)
        sendCommand(1, 5)
        sendCommand(DOG_STICK_TURN, 1)
        sendCommand(8)
        sendCommand(1, 0)
        sendCommand(DOG_STICK_SIT)
        setState(IDLE_NORMAL)
    }

    /**
     * When track 0 gets a new entry, this picks a tail clip for track 1 and a head clip for track
     * 2 to suit the body clip. Calls for track 1 or 2, including the ones below, skip the block,
     * so the layering does not recurse; if track 0 keeps its entry, nothing is layered.
     */
    override fun setAnimation(trackIndex: Int, name: String, loop: Boolean, playTransitions: Boolean, firstTransitionsFix: Boolean): SpineTrackEntry? {
        val entryPrev = tracks()[0]
        val t = super.setAnimation(trackIndex, name, loop, playTransitions, firstTransitionsFix)
        if (trackIndex == 0 && entryPrev != tracks()[0]) {
            // Tail animation with its time scale
            val tm = when {
                // Passive always uses tail_happy at normal speed; otherwise tail_happy, when
                // picked, runs at 0.4 to 0.6 speed.
                passive -> "idle/tail_happy" to 1f
                else -> listOf(
                    "idle/tail_1" to 1f,
                    "idle/tail_2" to 1f,
                    "idle/tail_happy" to Random.nextFloat() * 0.2f + 0.4f
                ).random(Random)
            }
            // Head animation with its loop flag
            val hm = when {
                // Holding the stick (alpha above 0.5) overrides passive and forces the looping
                // head_stick clip.
                stickAlpha > 0.5f -> "idle/head_stick" to true
                passive -> listOf(
                        "idle/head_2" to false,
                        "idle/head_barks" to false,
                        "idle/head_breath" to false
                ).random(Random)
                else -> listOf(
                    "idle/head_1" to false,
                    "idle/head_2" to false,
                    "idle/head_3" to false,
                    "idle/head_4" to false,
                    "idle/head_5" to false,
                    "idle/head_back_7" to false,
                    "idle/head_back_8" to false,
                    "idle/head_barks" to false,
                    "idle/head_breath" to false
                ).random(Random)
            }
            // Walk, run and stand get both layers, but the head layer only while headEnabled.
            if (names()[0] in arrayOf("walk/default", "run/default", "walk/stay")) {
                setAnimation(1, tm.first, true, false, firstTransitionsFix)
                if (headEnabled) setAnimation(2, hm.first, hm.second, false)
                else fadeTrack(2, 0.1f)
                tracks()[1]?.timeScale = tm.second
            }
            else if (names()[0] in arrayOf("run/start", "run/end")) {
                // Run start and end keep a head clip only while the stick is held.
                if (stickAlpha > 0.5f) setAnimation(2, hm.first, hm.second, false)
            }
            else if (names()[0].startsWith("idle/")) {
                setAnimation(1, tm.first, true, false, firstTransitionsFix)
                fadeTrack(2, 0.3f)
                tracks()[1]?.timeScale = tm.second
            }
            else if (names()[0] == jumpAnimations[0]) {
                // The jump fades the tail and plays the head jump over the body jump.
                fadeTrack(1, 0.2f)
                setAnimation(2, jumpAnimations[1], false, false)
            }
            else if (names()[0].startsWith("walk/turn")) {
                fadeTrack(1, 0.35f)
                fadeTrack(2)
            }
            else if (names()[0] == "run/turn") {
                fadeTrack(1)
                fadeTrack(2)
            }
            else {
                fadeTrack(2)
            }
        }
        return t
    }

    /**
     * State codes: IDLE_NORMAL is a base-class code, and the codes from 1000 up are handled by
     * setState() and update() here.
     */
    companion object {
        private const val IDLE_NORMAL = 3
        private const val DOG_STICK_TURN = 1000
        private const val DOG_STICK_START1 = 1002
        private const val DOG_STICK_START2 = 1003
        private const val DOG_STICK_START3 = 1004
        private const val DOG_STICK_STOP_RUN = 1005
        private const val DOG_STICK_START_RUN = 1006
        private const val DOG_STICK_JUMP = 1007
        private const val DOG_STICK_PEEING = 1008
        private const val DOG_STICK_SIT = 1009
        private const val DOG_STICK_EAR = 1010
        private const val DOG_STICK_GETUP = 1011
        private const val DOG_STICK_FRIENDS = 1014
        private const val DOG_STICK_DIGS1 = 1015
        private const val DOG_STICK_DIGS2 = 1016
        private const val DOG_STICK_HOWLS = 1017
        private const val DOG_STICK_LIE = 1018
        private const val DOG_STICK_WALKING_ON_LEGS = 1019
        private const val DOG_STICK_START1R = 1020
        private const val DOG_STICK_START3R = 1021
        private const val DOG_STICK_BARK = 1022
        private const val DOG_STICK_SHAKE = 1023
        private const val DOG_STICK_SNIFF = 1024
        private const val DOG_STICK_STAY = 1026
        private const val DOG_STICK_PUT_STICK = 1027
        private const val DOG_STICK_TURN_WALK2RUN = 1028
        private const val DOG_STICK_WAIT_TAIL = 1029
        private const val DOG_STICK_WAIT_HEAD = 1030
        private const val DOG_STICK_ALLOW_HEAD = 1031
    }

}
