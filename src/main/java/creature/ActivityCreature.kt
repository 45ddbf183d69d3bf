package creature

import core.Debug
import core.Logger
import skeleton.SpineActor

/**
 * The one small script of grandpa's activities: the queued actions, with state 2000 looping the
 * activity's clip a while. A cancel drops what is queued and sends him home.
 */
internal class ActivityCreature(context: CreatureContext, actor: SpineActor, private val clip: String, actions: List<Pair<Int, Int>>) : CreatureBase(context, actor) {
    private var started = 0f

    init {
        setMode(1)
        actions.forEach { addAction(it.first, it.second) }
        cancelSignal().add {
            actionQueue().clear()
            addAction(14, 2)
            addAction(1004)
            addAction(5)
            setState(9)
        }
    }

    override fun setState(targetState: Int, subState: Int) {
        if (Debug.enabled && isDebug()) Logger.log("===${actor.name}.setState(${getStateName(targetState)}, $subState)")
        if (targetState < 2000) {
            super.setState(targetState, subState)
            return
        }
        setCurrentState(targetState)
        setCurrentSubState(subState)
        started = elapsedTime()
        playAnimation(0, clip, true)
    }

    override fun update(dt: Long) {
        super.update(dt)
        if (currentState() == 2000 && elapsedTime() - started > ACTIVITY_SECONDS) setState(3)
    }

    override fun getStateName(state: Int) = if (state == 2000) clip.uppercase() else super.getStateName(state)

    companion object {
        private const val ACTIVITY_SECONDS = 10f
    }
}
