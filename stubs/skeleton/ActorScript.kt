// Stand-in for the host engine's actor script: init() once, then update(ms) every frame.
package skeleton

interface ActorScript {
    fun init()

    fun update(deltaTime: Long)
}
