/*
 * Tests the dog's script through the host log and direct state calls, and the queue of a plain
 * VillageCreature. The log tests match state names with parameters, such as "WALK 5". The direct
 * tests drive setState and update by hand and then read currentState, tier and the clip names.
 */
import app.pelvavo.PelvaVoCreature
import host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.VillageCreature

class DogTest {
    private val host = Host(debug = false, ball = false)
    private val dog = host.actor("dog")!!

    /**
     * The variant picks which of the five entrances the dog comes in by.
     */
    private fun start(variant: Int): PelvaVoCreature {
        val script = PelvaVoCreature(dog, variant)
        dog.runScript(script)
        return script
    }

    /** A dog that has come in and waits, idle, with nothing queued and no walk of its own. */
    private fun waitingDog(): PelvaVoCreature {
        val script = start(0)
        host.frame()
        script.startPassive()
        script.queue.clear()
        script.setState(3)
        return script
    }

    @Test
    fun theDogComesInWalksBetweenItsSpotsAndLeaves() {
        var log = host.run("dog")
        // Waits in 1-second steps, at most 301 times, until the log shows a walk to 22, 24 or 32.
        for (second in 0..300) {
            if (Regex("WALK, (22|24|32)\\)").containsMatchIn(log)) break
            log += host.run("wait 1")
        }
        val states = states(log, "dog")
        assertTrue(states.first().startsWith("START1") || states.first() in listOf("WALK 5", "WALK 21", "WALK 15"), "$states")
        assertTrue(states.any { it in listOf("WALK 0", "WALK 23", "WALK 1", "WALK 29", "WALK 30") }, "$states")
        assertTrue(states.any { it.startsWith("TURN") } && states.last().startsWith("WALK"), "$states")
        // The update eases alpha toward its target by at most dt a frame, so a full fade in takes
        // about a second.
        assertTrue(dog.isVisible && dog.content.alpha > 0.9f)
    }

    @Test
    fun eachEntranceBringsTheDogInAndOntoItsWalk() {
        for (variant in 0..4) {
            val script = start(variant)
            // Entrance 4 leads onto a different walk than entrances 0 to 3.
            val spots = if (variant == 4) listOf(15f, 11f, 29f, 30f, 31f) else listOf(5f, 0f, 23f, 1f, 21f)
            val xs = spots.map { host.landscape.getModel()!!.getLocation(it.toInt()).getPoint().x }
            assertTrue(host.until(120f) { script.currentState() == 1 && dog.worldX in xs.min()..xs.max() && dog.content.alpha > 0.9f }, "variant $variant")
        }
    }

    @Test
    fun commandsRunInQueueOrderAndTheCreatureIsReadyWhenNothingIsLeft() {
        val horse = host.actor("horse")!!
        val script = VillageCreature(horse)
        horse.runScript(script)
        host.frame()
        assertTrue(script.isReady())
        // Commands 12 and 13 each set an offset and go straight back to idle, which pops the next
        // command. This starts the walk to waypoint 1 plus (5, 7) in the same frame.
        script.sendCommand(12, 5)
        script.sendCommand(13, 7)
        script.sendCommand(11, 1)
        script.sendCommand(4, 500)
        assertTrue(host.until(30f) { script.currentState() == 4 })
        val wp = host.landscape.getModel()!!.getLocation(1).getPoint()
        assertEquals(wp.x + 5f, horse.worldX)
        // A fresh VillageCreature has depth 0, so z is exactly the waypoint's depth plus 7.
        assertEquals(wp.y + 7f, horse.worldZ)
        // 0.4 s is still short of the 500 ms wait; the next 0.2 s must pass it.
        host.wait(0.4f)
        assertEquals(4, script.currentState())
        assertTrue(host.until(0.2f) { script.isReady() })
    }

    @Test
    fun aTurnPlaysOnlyWhenTheDogFacesTheOtherSideAndThenFlipsIt() {
        val script = waitingDog()
        script.setMoveMode(2)
        // Facing right (tier 2), a turn with parameter 1 leaves the state at once. Parameter 0
        // plays the gait's turn clip and leaves the dog facing left (tier 1).
        script.setState(1000, 1)
        assertEquals(3, script.currentState())
        script.setState(1000, 0)
        assertEquals(1000, script.currentState())
        assertEquals("${script.animPrefix}/turn", script.names()[0])
        assertTrue(host.until(2f) { script.currentState() == 3 })
        assertEquals(1, script.tier)
    }

    @Test
    fun theShortWaitTakesAtLeastSixFramesHoweverLongTheyAre() {
        val script = waitingDog()
        script.setState(1029)
        var frames = 0
        while (script.currentState() == 1029) {
            // Each frame is a full second, yet the state lasts six frames. So it counts frames,
            // not time.
            script.update(1000)
            frames++
        }
        assertEquals(6, frames)
    }

    @Test
    fun theWalkTurnsBeforeEachChangeOfDirection() {
        val script = start(0)
        val spots = listOf(5, 0, 23, 1, 21)
        repeat(20) {
            script.queue.clear()
            script.playRandomSequence()
            val commands = script.queue.toList()
            // Tracks the dog's place in the spot list, starting at spot 0 (index 1) facing right
            // (2). For example, a walk to spot 5 (index 0) changes direction to 1. That walk must
            // come after 1029, 1030 and a 1000 with parameter 0. A walk that keeps the direction
            // must have no 1000 since the previous walk.
            var index = 1
            var direction = 2
            var lastWalk = -1
            for ((i, command) in commands.withIndex()) {
                if (command.first != 1 || command.second !in spots) continue
                val next = spots.indexOf(command.second)
                val nextDirection = if (next > index) 2 else 1
                val turn = (lastWalk + 1 until i).firstOrNull { commands[it].first == 1000 }
                if (nextDirection == direction) assertEquals(null, turn, "$commands")
                else {
                    assertEquals(listOf(1029, 1030, 1000), commands.subList(turn!! - 2, turn + 1).map { it.first }, "$commands")
                    assertEquals(nextDirection - 1, commands[turn].second)
                }
                index = next
                direction = nextDirection
                lastWalk = i
            }
        }
    }
}
