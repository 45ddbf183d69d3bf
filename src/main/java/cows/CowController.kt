package cows

import skeleton.SpineActor
import village.VillageCreature

class CowController(actor: SpineActor) : VillageCreature(actor) {
    override fun init() {
        actor.isVisible = false
        super.init()
    }

    /** Walks to the meadow, grazes a while, walks off. */
    fun startAction() = visit(7, "graze/default", 10000)
}
