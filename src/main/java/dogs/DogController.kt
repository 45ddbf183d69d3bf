package dogs

import app.pelvavo.PelvaVoCreature
import pet.DogStickBase
import skeleton.SpineActor
import kotlin.random.Random

class DogController(actor: SpineActor) : DogStickBase(actor) {
    /** The dog comes in by one of its five entrances. */
    fun startAction() = start(PelvaVoCreature(actor, Random.nextInt(5)))
}
