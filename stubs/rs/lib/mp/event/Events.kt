// Stand-in for the host engine's events and signals.
package rs.lib.mp.event

interface EventListener {
    fun onEvent(e: Any)
}

class DeltaEvent(val delta: Any)

/** A signal whose listeners take a value of type T. */
open class TypedSignal<T> {
    private class Slot<T>(val listener: (T) -> Unit, val once: Boolean)

    private val slots = mutableListOf<Slot<T>>()

    fun add(listener: (T) -> Unit) {
        slots.add(Slot(listener, false))
    }

    fun addOnce(listener: (T) -> Unit) {
        slots.add(Slot(listener, true))
    }

    fun remove(listener: (T) -> Unit) {
        slots.removeAll { it.listener == listener }
    }

    fun removeAll() = slots.clear()

    fun dispatch(value: T) {
        for (slot in slots.toList()) {
            if (slot.once) slots.remove(slot)
            slot.listener(value)
        }
    }
}

class Signal : TypedSignal<Any?>() {
    fun add(listener: EventListener) = add { listener.onEvent(it!!) }

    fun dispatch() = dispatch(null)
}
