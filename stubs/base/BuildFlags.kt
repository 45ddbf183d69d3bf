// Stand-in for the host engine's build flags; the host main sets them from its options.
package base

object BuildFlags {
    var isDebug = false
}
