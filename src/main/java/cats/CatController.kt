package cats

import skeleton.SpineActor
import village.VillageCreature

class CatController(actor: SpineActor) : VillageCreature(actor) {
    override fun init() {
        actor.isVisible = false
        super.init()
    }

    /** Walks in, sits a while by the bench, walks off. */
    fun startAction() = visit(4, "sit/default", 6000)
}
