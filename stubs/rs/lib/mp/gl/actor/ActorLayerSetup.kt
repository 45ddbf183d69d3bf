// Stand-in for the host engine's actor layer: it keeps the view's actors in depth order.
package rs.lib.mp.gl.actor

import landscape.LandscapeView

object ActorLayerSetup {
    fun setup(view: LandscapeView) {
        view.zSorted = true
    }
}
