package pet

import skeleton.ActorScript
import skeleton.SpineActor

/**
 * The dog's script: it holds the dog's inner script, the one that plays fetch and walks, and
 * passes init and update on to it.
 */
open class DogStickBase(val actor: SpineActor) : ActorScript {
    private var inner: ActorScript? = null

    fun innerScript() = inner

    /** Makes the script the inner one and starts it. */
    protected fun start(script: ActorScript) {
        inner = script
        script.init()
    }

    override fun init() {
        inner?.init()
    }

    override fun update(deltaTime: Long) {
        inner?.update(deltaTime)
    }
}
