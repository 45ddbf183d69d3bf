/*
 * Drives the village scene through a debug Host and checks the horse, cow and cat visits and the
 * horse cart against waypoint x positions.
 */
import host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnimalsTest {
    private val host = Host(debug = true, ball = false)

    private fun x(waypoint: Int) = host.landscape.getModel()!!.getLocation(waypoint).getPoint().x

    /** The event brings the animal in at one exit, holds the pose at the spot, and off at the other exit. */
    private fun visit(event: String, pose: String, spot: Int) {
        val animal = host.actor(event)!!
        // The animal must be hidden until its event, and handleAction must accept the event.
        assertTrue(!animal.isVisible && host.scene.handleAction(event))
        val start = animal.worldX
        assertTrue(animal.isVisible && start in listOf(x(22), x(24)))
        assertTrue(host.until(60f) { animal.content.state.getCurrent(0)!!.animationName == pose })
        // The walk snaps to its target on arrival, so x equals the spot exactly. The depth offset
        // changes only z.
        assertEquals(x(spot), animal.worldX)
        assertTrue(host.until(60f) { !animal.isVisible })
        // The animal leaves by whichever of 22 and 24 it did not come in at.
        assertEquals(if (start == x(22)) x(24) else x(22), animal.worldX)
    }

    @Test
    fun theHorseStandsAWhileOnTheMeadow() = visit("horse", "idle/default", 7)

    @Test
    fun theCowGrazesOnTheMeadow() = visit("cow", "graze/default", 7)

    @Test
    fun theCatSitsByTheBenchInDebugBuildsOnly() {
        visit("cat", "sit/default", 4)
        // Without debug, the scene still accepts "cat", but it has no cat actor.
        val release = Host(debug = false, ball = false)
        assertTrue(release.scene.handleAction("cat"))
        assertNull(release.actor("cat"))
    }

    @Test
    fun theHorsePullsTheCartToTheRight() {
        val horse = host.actor("horse")!!
        host.scene.handleAction("cart")
        // The cart to the right starts at waypoint 24. After 2 s it has moved past that point with
        // the cart clip, and it vanishes at 22.
        assertEquals(x(24), horse.worldX)
        host.wait(2f)
        assertTrue(horse.worldX > x(24) && horse.content.state.getCurrent(0)!!.animationName == "cart/default")
        assertTrue(host.until(60f) { !horse.isVisible })
        assertEquals(x(22), horse.worldX)
    }
}
