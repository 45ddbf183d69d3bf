// Stand-in for the host engine's landscape context: the moment it shows and the signal of its changes.
package landscapecontext

import landscape.Landscape
import landscape.MomentModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.TypedSignal

class LandscapeContext(val landscape: Landscape) {
    val onChange = TypedSignal<DeltaEvent?>()
    val momentModel = MomentModel()
}

class LandscapeContextDelta(val all: Boolean = false, val landscape: Boolean = false, val weather: Boolean = false, val moment: MomentDelta? = null)

class MomentDelta(val all: Boolean = false, val astro: Boolean = false)
