// Stand-in for the host engine's text items.
package item

import rs.lib.mp.pixi.DisplayObject

class ItemDescriptor(val font: String, val size: Int)

class TextItem(val descriptor: ItemDescriptor) : DisplayObject() {
    private var text = ""

    fun setText(value: String) {
        text = value
    }
}

object ItemFactory {
    fun create(descriptor: ItemDescriptor) = TextItem(descriptor)
}
