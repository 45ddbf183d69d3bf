/*
 * Builds a fresh Host in each test and checks what the scene sets up, how it answers commands and
 * context changes, and what disposing it stops. Output is captured through run() and printed(), so
 * the expected log text is compared verbatim, each line's newline included. Context changes are
 * dispatched straight on the landscape context's onChange signal, with deltas built by hand.
 */
import host.Host
import landscapecontext.LandscapeContextDelta
import landscapecontext.MomentDelta
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.event.DeltaEvent

class SceneTest {
    @Test
    fun setupBuildsThePropsTheAnimalsAndGrandpaOnTheFirstFrame() {
        // The constructor already ran setup and one frame, so the names can be read without
        // running more.
        val host = Host(debug = false, ball = false)
        val names = host.landscape.getView().children.map { it.name }
        assertTrue(names.containsAll(listOf("door", "well_spn", "stump_spn", "tree_spn", "dog", "horse", "cow", "grandpa", "chicken1")), "$names")
        // With debug off and no ball setting, neither the cat nor the ball is made.
        assertFalse("cat" in names || "ball" in names)
        assertEquals("holiday", host.actor("grandpa")!!.content.skeleton.getSkin())
        assertEquals(456f, host.actor("door")!!.worldZ)
    }

    @Test
    fun aDebugBuildHasTheCatAndTheBallSettingAddsTheBall() {
        val names = Host(debug = true, ball = true).landscape.getView().children.map { it.name }
        // Both flags are on at once, so this checks only that together they add both actors.
        assertTrue("cat" in names && "ball" in names, "$names")
    }

    @Test
    fun unknownAndEmptyEventsAreNotHandledAndTractorDoesNothing() {
        val host = Host(debug = false, ball = false)
        // Each event prints its own line. The empty line reaches handleAction as an empty name and
        // is not handled. Tractor is handled, though the next check shows it gives grandpa no
        // script.
        assertEquals("nonsense: not handled\n: not handled\ntractor: handled\n", host.run("nonsense", "", "tractor"))
        assertNull((host.actor("grandpa")!!.script as creature.CreatureContext).getCurrentScript())
    }

    @Test
    fun aContextChangeRefreshesTheChickensAndLogsWhatChanged() {
        val host = Host(debug = false, ball = false)
        // Ten seconds of frames let the scene run before a chicken is moved by hand.
        host.wait(10f)
        val chicken = host.actor("chicken1")!!
        chicken.worldX = 999f
        fun change(delta: LandscapeContextDelta) = printed { host.landscape.context.onChange.dispatch(DeltaEvent(delta)) }
        // A landscape change prints nothing but puts the moved chicken back at x 60.
        assertEquals("", change(LandscapeContextDelta(landscape = true)))
        assertEquals(60f, chicken.worldX)
        host.scene.momentModel.weather.sky.clouds = "overcast"
        assertEquals("clouds=overcast\n", change(LandscapeContextDelta(weather = true)))
        host.scene.momentModel.astro.sunElevation = 5f
        // Each delta logs only its own part: the weather part logs the clouds, and the moment's
        // astro part logs the sunset flag and the elevation. An elevation of 5 lies within -4..8,
        // so isSunset is true.
        assertEquals("isSunset=true, sun.elevation=5.0\n", change(LandscapeContextDelta(moment = MomentDelta(astro = true))))
        // A moment delta with neither all nor astro set logs nothing.
        assertEquals("", change(LandscapeContextDelta(moment = MomentDelta())))
        chicken.worldX = 999f
        // The weather command dispatches a delta with all set, which logs both lines and again
        // resets the chicken.
        assertEquals("clouds=overcast\nisSunset=true, sun.elevation=5.0\n", host.run("weather overcast 5"))
        assertEquals(60f, chicken.worldX)
    }

    @Test
    fun theChickensPeckAndStepThroughTheScenesUpdate() {
        val host = Host(debug = false, ball = false)
        val chickens = (1..3).map { host.actor("chicken$it")!! }
        // update calls the scene's onUpdate without running frames; until below runs them, for at
        // most 20 s.
        host.run("update")
        val home = chickens.map { it.worldX }
        assertTrue(host.until(20f) { chickens.map { it.worldX } != home })
    }

    @Test
    fun disposeDisposesTheViewStopsTheChickensAndStopsListeningToTheContext() {
        val host = Host(debug = false, ball = false)
        // The chicken is fetched before dispose, since disposing empties the view.
        val chicken = host.actor("chicken1")!!
        host.wait(1f)
        host.scene.onDispose()
        assertTrue(host.landscape.getView().isDisposed())
        // After dispose the chicken's track 0 plays idle/default.
        assertEquals("idle/default", chicken.content.state.getCurrent(0)!!.animationName)
        // A full change after dispose prints nothing, so the scene no longer reacts to the
        // context.
        assertEquals("", printed { host.landscape.context.onChange.dispatch(DeltaEvent(LandscapeContextDelta(all = true))) })
    }
}
