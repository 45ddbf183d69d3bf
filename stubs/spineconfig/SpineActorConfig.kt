// Stand-in for the host engine's spine actor config: the spine object and the skeleton files and
// default clip it takes.
package spineconfig

import landscape.Landscape
import landscape.LandscapeScene
import rs.lib.mp.spine.SpineObject

/** The owner is the landscape or its scene; either gives the folder the files lie under. */
class SpineActorConfig(private val owner: Any, val spineObject: SpineObject) {
    private var defaultAnimation: String? = null
    private var directory = ""
    private var atlasName = ""
    private var skeletonFileNames = arrayOf<String>()

    fun setDefaultAnimation(name: String) {
        defaultAnimation = name
    }

    fun getAnimation() = defaultAnimation

    fun setDirectory(name: String) {
        directory = name
    }

    fun getDirectory() = directory

    fun setAtlasName(name: String) {
        atlasName = name
    }

    fun setSkeletonFileNames(names: Array<String>) {
        skeletonFileNames = names
    }

    fun getSkeletonFileNames() = skeletonFileNames

    fun rootPath() = ((owner as? LandscapeScene)?.landscape ?: owner as Landscape).getRootPath()
}
