/*
 * Runs a stick-throwing game with a dog actor found by name in the same container, holding the
 * dog's script in passive mode while it lasts. decideNextAction waits for the dog script to be
 * ready and throws while the dog is more than 100 units away. When the dog is near, it has it sit
 * and wait until three throws have been made, then pets it and ends. During a throw, update flies
 * a stick actor along an arc from the throw animation's stick event until the dog's finished event
 * clears it.
 */
package creature

import core.Debug
import core.Logger
import math.Vector2
import numeric.MathUtil
import pet.DogStickBase
import app.pelvavo.PelvaVoCreature
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.SpineActor
import village.VillageScene
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

class DogCreature : CreatureBase {
    /**
     * Upper end of the range given to MathUtil.progress when turning flight progress into stick
     * rotation.
     */
    val throwRange = 0.325f
    private val animations = arrayOf(
        "dog/throw_stick",
        "dog/pet_the_dog",
        "dog/sosiska",
    )

    /**
     * Stick flight time for the current throw. It is reset on each throw and advanced by the
     * clamped frame step only while the stick is shown.
     */
    var throwTime: Float = 0f
        private set
    private var throwCount: Int = 0
    /**
     * Drives both the stick's visibility and its flight in update; the dog's finished event clears
     * it.
     */
    private var stickLanded: Boolean = false
    private val mood: Mood
    private val skipChecks: Boolean

    constructor(context: CreatureContext, spineActor: SpineActor, mood: Mood, skipChecks: Boolean = false) : super(context, spineActor) {
        this.mood = mood
        this.skipChecks = skipChecks
        setMode(1)
        setExclusive(true)
    }

    private fun findDog() = container().getChildByNameOrNull("dog") as? SpineActor

    private fun findDogScript(): PelvaVoCreature? {
        val dogActor = findDog()
        // The dog script is either a PelvaVoCreature or one wrapped inside a DogStickBase.
        return (dogActor?.getScript() as? PelvaVoCreature) ?: ((dogActor?.getScript() as? DogStickBase)?.innerScript() as? PelvaVoCreature)
    }

    private fun findStick() = container().getChildByNameOrNull("stick") as? SpineActor

    /**
     * p is clamped to 0..1. x runs 300 units left from the stick offset, and y goes from -83 to 0
     * minus a sine bump of up to 25. For example, p = 0.5 gives (worldX - 245, -66.5) and p = 1
     * gives (worldX - 395, 0).
     */
    fun getStickPosition(p: Float): Vector2 {
        val p1 = p.coerceIn(0f, 1f)
        val h = sin(PI.toFloat() * p1) * 25f
        return Vector2(
            actor.worldX + stickOffset.x - 300f * p1,
            stickOffset.y * (1f - p1) - h,
        )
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
            2001 -> {
                throwCount++
                throwTime = 0f
                stickLanded = false
                val stick = findStick()
                stick?.isVisible = false
                val trackEntry = playAnimation(0, animations[0], false, true)
                trackEntry?.setListener(context().renderer()) { _: SpineAnimationState, eventType: Int, _: SpineTrackEntry, name: String ->
                    // the "stick" event shows the thrown stick
                    if (eventType == 5 && name == "stick") {
                        stickLanded = true
                    }
                }
                // checkNotNull throws IllegalStateException if the dog script is gone. removeAll
                // drops handlers from earlier throws, so only this one-shot handler clears the
                // flight.
                val dog = checkNotNull(findDogScript())
                dog.finishedEvent.removeAll()
                dog.finishedEvent.addOnce {
                    stickLanded = false
                }
            }
            2002 -> {
                playAnimation(0, animations[1], false)
            }
            2003 -> {
                val dog = findDogScript()
                dog?.endPassive()
                // Releases the dog and moves straight into base state 3.
                setState(3)
            }
        }
    }

    override fun onReset() {
        super.onReset()
        val dog = findDogScript()
        dog?.endPassive()
        val stick = findStick()
        stick?.isVisible = false
    }

    override fun onInit() {
        val dog = findDogScript()
        val dogActor = findDog()
        if (dog == null || dogActor == null) {
            Logger.warn("Failed to find dog")
            finish()
            return
        }
        // Unless skipChecks is set, the game does not start when the dog's state is 4, its worldZ
        // exceeds 350, or its alpha is under 0.9.
        if (!skipChecks && (dog.currentState() == 4 || dogActor.worldZ > 350 || dogActor.content.alpha < 0.9f)) {
            finish()
            return
        }
        addAction(1001)
        addAction(1002)
        addAction(1005)
        if (mood.isExcited()) {
            addAction(1007)
        }
        addAction(14, 1)
        addAction(1006, 0)
        // The dog stays passive until state 2003 or onReset calls endPassive.
        dog.startPassive()
        super.onInit()
    }

    override fun update(dt: Long) {
        super.update(dt)
        // Capped at 0.1, so a dt of 250 advances the throw by 0.1 rather than 0.25.
        val dtS = min(dt * 0.001f, 0.1f)
        when(currentState()) {
            3 -> super.setState(3, 0)
            2001 -> {
                val stick = findStick()!!
                stick.isVisible = stickLanded
                if (stickLanded) {
                    // Flight spans 1.3 of throwTime; for example, throwTime 0.65 gives p 0.5.
                    // Scale interpolates between two equal dogScale components, so it stays 0.75.
                    // Rotation runs from -37 to -397 degrees and is converted to radians.
                    val p = (throwTime / 1.3f).coerceIn(0f, 1f)
                    val rotationProgress = MathUtil.progress(p, 0f, throwRange)
                    val pos = getStickPosition(p)
                    stick.setWorldX(pos.x)
                    stick.setWorldY(pos.y)
                    stick.setWorldZ(actor.worldZ)

                    stick.setScale(dogScale.x + (dogScale.y - dogScale.x) * p)
                    stick.setRotation((stickRotation.x + (stickRotation.y - stickRotation.x) * rotationProgress) * 0.017453292f)
                    throwTime += dtS
                } else if (throwTime > 1e-6f || findDogScript()?.isReady() == true) {
                    setState(3)
                }
            }
            2002 -> {
                updateAnimation(0, dtS)
            }
        }
    }

    override fun decideNextAction() {
        val dog = findDogScript() ?: return
        if (!dog.isReady()) return
        if (abs(actor.worldX - dog.actor.worldX) > 100) {
            addAction(2001)
            dog.playPutStick()
        } else if (throwCount < 3) {
            dog.startSitAndWait(0, 1)
        } else {
            addAction(2002)
            addAction(2003)
            addAction(14, 2)
            addAction(1004)
            addAction(5)
        }
    }

    override fun getStateName(state: Int): String {
        return when(state) {
            2001 -> "THROW"
            2002 -> "PET_HEAD"
            2003 -> "END_GAME"
            else -> super.getStateName(state)
        }
    }

    override fun onStarted() {
        super.onStarted()
        // Only a VillageScene gets its controller refreshed; any other landscape is left as is.
        val scene = context().landscape() as? VillageScene ?: return
        scene.controller().refresh()
    }

    companion object {
        private val stickOffset = Vector2(-95f, -83f)
        val dogOffset = Vector2(-29f, 70f)
        private val stickRotation = Vector2(-37f, -397f)
        val dogScale = Vector2(0.75f, 0.75f)
    }
}
