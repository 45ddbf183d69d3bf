// Stand-in for the host engine's fonts.
package font

object FontProvider {
    fun getDefaultFont() = "sans-serif"
}
