// Stand-in for the host REST layer's resource container: turns a resource mapping into pairs.
package jetbrains.youtrack.gaprest.util

object RestResourcesContainer {
    fun interpretMappingAsPairs(map: Map<String, String>): Array<Pair<String, String>> =
        map.map { it.key to it.value }.toTypedArray()
}
