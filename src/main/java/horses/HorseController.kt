package horses

import skeleton.SpineActor
import village.VillageCreature

class HorseController(actor: SpineActor) : VillageCreature(actor) {
    override fun init() {
        actor.isVisible = false
        super.init()
    }

    /** Walks in from one side, stands a while on the meadow, walks off the other side. */
    fun startAction() {
        setBaseAnim("walk")
        visit(7, "idle/default", 8000)
    }

    /** Pulls the cart across toward the direction: 1 left, 2 right. */
    fun startCart(direction: Int) {
        setBaseAnim("cart")
        if (direction == 2) cross(24, 22) else cross(22, 24)
    }
}
