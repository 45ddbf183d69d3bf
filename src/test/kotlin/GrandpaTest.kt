/*
 * Drives grandpa through the village scene by host commands, direct scene actions and frame loops,
 * and checks the order of states he takes, as read from the captured log. Most tests follow one
 * path: a request starts a script on grandpa's CreatureContext, frames run until that context has
 * no current script, and states() turns the printed setState lines into a list. That list is
 * compared with expected sequences such as leaving the house and the shared homecoming tail. One
 * test instead drives a DigingCreature's decisions directly, by setting grandpa's x and reading
 * its action queue.
 */
import app.pelvavo.PelvaVoCreature
import creature.CreatureContext
import creature.DigingCreature
import creature.DogCreature
import creature.Mood
import host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pet.DogStickBase

class GrandpaTest {
    /**
     * JUnit Jupiter makes a new instance for each test by default, so every test gets a freshly
     * set-up host with debug on and no ball. The host's constructor already runs setup and one
     * frame, which is why grandpa can be looked up at once.
     */
    private val host = Host(debug = true, ball = false)
    private val grandpa = host.actor("grandpa")!!
    private val context = grandpa.script as CreatureContext

    /** Runs the commands, then frames until grandpa has no script left, and returns the log. */
    private fun untilHome(vararg lines: String): String {
        val log = host.run(*lines)
        // The frames' output is appended to the commands' output, so states() sees both. 400 s at
        // 33 ms a frame allows 12121 frames, and the assertion fails the test if grandpa is still
        // busy then.
        return log + printed { assertTrue(host.until(400f) { context.getCurrentScript() == null }) }
    }

    /**
     * The last three non-idle states of every trip that ends back in the house; several tests
     * compare the tail of the state list with it.
     */
    private val homecoming = listOf("WALK 2", "ENTER_HOUSE 0", "FINISH 0")

    @Test
    fun grandpaDigsAndGoesHome() {
        var chestShown = false
        val states = states(printed {
            // handleAction is called directly, not through a command, so no frames run before the
            // loop below, and its output is captured together with theirs.
            assertTrue(host.scene.handleAction("spade"))
            assertTrue(host.until(400f) {
                // The chest is sampled every frame because it is gone by the time grandpa's script
                // ends; chestShown latches once the chest was ever visible at y 10.
                host.actor("chest")?.let { chestShown = chestShown || (it.isVisible && it.worldY == 10f) }
                context.getCurrentScript() == null
            })
        }, "grandpa")
        assertEquals(listOf("OPEN_DOOR 0", "EXIT_HOUSE 0", "CLOSE_DOOR 0"), states.take(3))
        // Either route to the dig site passes: one WALK to 36, or a WALK to 3 together with a
        // WALK_OFFSET of 20.
        assertTrue("WALK 36" in states || states.containsAll(listOf("WALK 3", "WALK_OFFSET 20")), "$states")
        assertEquals(listOf("DIG_START 0", "DIGS 10"), states.dropWhile { it != "DIG_START 0" }.take(2))
        // The dig ends in either TREASURE or DIG_END. Had neither appeared, end would be -1 and
        // the sublist would be the whole list, failing the next check.
        val end = states.indexOfFirst { it == "TREASURE 0" || it == "DIG_END 0" }
        assertEquals(homecoming, states.subList(end + 1, states.size))
        // The chest was seen at y 10 exactly when the dig ended in TREASURE.
        assertEquals(states[end] == "TREASURE 0", chestShown)
        assertNull(host.actor("chest"))
        assertFalse(grandpa.isVisible)
    }

    @Test
    fun theDigEndsWithTreasureOrDigsOnOrTurnsOrStops() {
        // The creature is built directly on grandpa's context and not started, so each call to
        // next only fills its queue from the current x and clip.
        val dig = DigingCreature(context, grandpa, Mood(0.5f))
        fun next(x: Float): List<Pair<Int, Int>> {
            grandpa.worldX = x
            // Clearing first leaves just one decision's actions in each result.
            dig.actionQueue().clear()
            dig.decideNextAction()
            return dig.actionQueue().toList()
        }
        // At x 0, with no dig clip playing, the first decision queues (2001, 0) and then (2000,
        // 10).
        assertEquals(listOf(Pair(2001, 0), Pair(2000, 10)), next(0f))
        dig.playAnimation(0, "diging/dig", true)
        // Once the looping dig clip plays, 200 draws must give exactly two outcomes: the
        // four-action sequence opening with 2002, and the single (2000, 140). Comparing sets both
        // limits what may come and requires each to come at least once.
        val outcomes = (1..200).map { next(0f) }.toSet()
        assertEquals(setOf(listOf(Pair(2002, 0), Pair(14, 2), Pair(1004, 0), Pair(5, 0)), listOf(Pair(2000, 140))), outcomes)
        // Away from x 0 a 1006 action can come, with argument 0 at x 100 and argument 1 at x -100,
        // each followed by (2000, 10); 50 draws must produce it at least once.
        assertTrue(listOf(Pair(1006, 0), Pair(2000, 10)) in (1..50).map { next(100f) })
        assertTrue(listOf(Pair(1006, 1), Pair(2000, 10)) in (1..50).map { next(-100f) })
        // After update(121_000), the next decision at x 0 opens with 2003 instead of 2002,
        // followed by the same three actions.
        dig.update(121_000)
        assertEquals(listOf(Pair(2003, 0), Pair(14, 2), Pair(1004, 0), Pair(5, 0)), next(0f))
    }

    @Test
    fun goingHomeCancelsTheDig() {
        assertTrue(host.scene.handleAction("spade"))
        // Waits until the running script reaches state 2000, so the dig is under way when the
        // house request comes.
        assertTrue(host.until(60f) { context.getCurrentScript()?.currentState() == 2000 })
        val states = states(untilHome("house"), "grandpa")
        // Repeated DIGS 10 entries are dropped, so from CANCEL on grandpa must go straight to
        // DIG_END and then the homecoming.
        assertEquals(listOf("CANCEL 0", "DIG_END 0") + homecoming, states.dropWhile { it != "CANCEL 0" }.filter { it != "DIGS 10" })
    }

    @Test
    fun grandpaPlaysFetchWithTheDogAndNothingElseInterruptsIt() {
        host.run("dog")
        val dogActor = host.actor("dog")!!
        val dog = (dogActor.script as DogStickBase).innerScript() as PelvaVoCreature
        // Waits up to 120 s for the dog to leave state 4, reach a worldZ of at most 350 and fade
        // in to at least 0.9 alpha.
        assertTrue(host.until(120f) { dog.currentState() != 4 && dogActor.worldZ <= 350 && dogActor.content.alpha >= 0.9f })
        var log = host.run("dog_play")
        // The fetch game runs as a DogCreature script on grandpa's context.
        assertTrue(context.getCurrentScript() is DogCreature)
        // Both requests are accepted while the game runs, yet the checks below show that neither
        // cuts it short: no THINKING state appears, and the house trip comes only after PET_HEAD
        // and END_GAME.
        assertTrue(host.scene.handleAction("thinking") && host.scene.handleAction("house"))
        var stickFlew = false
        // The stick is sampled each frame, as it may be hidden again before the game ends. This
        // frame log is added to the dog_play log so that both feed states().
        log += printed { host.until(300f) { stickFlew = stickFlew || host.actor("stick")!!.isVisible; context.getCurrentScript() == null } }
        val states = states(log, "grandpa")
        assertTrue("host: action list refreshed" in log, log)
        assertTrue(stickFlew)
        // Three rounds: three throws by grandpa match three jumps and three PUT_STICK states by
        // the dog.
        assertEquals(3, states.count { it == "THROW 0" })
        assertEquals(3, states(log, "dog").count { it == "JUMP 0" })
        assertEquals(3, states(log, "dog").count { it == "PUT_STICK 0" })
        assertEquals(listOf("PET_HEAD 0", "END_GAME 0") + homecoming, states.takeLast(5))
        assertFalse(states.any { it.startsWith("THINKING") })
    }

    @Test
    fun withoutTheDogFetchDoesNotStart() {
        // Without a prior dog command the request still counts as handled. The warning comes first
        // because handleAction prints it while the host's output line is still being built.
        assertEquals("warning: Failed to find dog\ndog_play: handled\n", host.run("dog_play"))
    }

    @Test
    fun anActivityTakesGrandpaToItsPlaceAndHome() {
        val states = states(untilHome("swim"), "grandpa")
        // JOY states are filtered out because whether they occur varies; the mood indicator check
        // below ties them to the indicator's width.
        assertEquals(listOf("OPEN_DOOR 0", "EXIT_HOUSE 0", "CLOSE_DOOR 0", "WALK 6", "SWIM/SWIM 0") + homecoming, states.filter { it != "JOY 0" })
        assertTrue(host.actor("splash") != null && host.actor("splash_loop") != null)
        val indicator = grandpa.children[0].getChildByNameOrNull("mood_indicator")!!
        // The mood indicator, found on grandpa's first child, is wider than 70 exactly when a JOY
        // state was logged.
        assertEquals("JOY 0" in states, indicator.width > 70f)
        untilHome("duck")
        // After a second activity the view still holds exactly one splash and one splash_loop
        // actor, so they are not added again.
        assertEquals(listOf("splash", "splash_loop"), host.landscape.getView().children.map { it.name }.filter { it.startsWith("splash") }.sorted())
    }

    @Test
    fun aRequestWaitsForTheActivityItCancels() {
        // The command runs frames only until the host finds everything idle or 300 frames pass, so
        // the spade request may arrive while thinking is still going.
        host.run("thinking")
        val states = states(untilHome("spade"), "grandpa")
        val home = states.indexOf("FINISH 0")
        // indexOf gives -1 when the state is absent, so home > 0 also requires FINISH to appear;
        // the dig must start only after grandpa is back home.
        assertTrue(home > 0 && states.indexOf("DIG_START 0") > home, "$states")
        assertTrue(states.subList(0, home).none { it.startsWith("DIG") })
    }

    @Test
    fun aTapOnTheDoorBringsGrandpaOutAndBackIn() {
        val states = states(untilHome("tap door"), "grandpa")
        // A door tap gives exactly these five states: he steps out and goes straight back in, with
        // no walk.
        assertEquals(listOf("OPEN_DOOR 0", "EXIT_HOUSE 0", "ENTER_HOUSE 0", "CLOSE_DOOR 0", "FINISH 0"), states)
    }

    @Test
    fun tapsOnGrandpaCycleHisSkins() {
        // A tap runs no frames, so the skin is read right after the tap handlers.
        val skins = (1..6).map {
            host.run("tap grandpa")
            grandpa.content.skeleton.getSkin()
        }
        // The sixth tap returns to the first tap's skin, a cycle of five; holiday is also the skin
        // that setup leaves.
        assertEquals(listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "holiday"), skins)
    }
}
