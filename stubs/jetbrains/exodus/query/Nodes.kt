// Stand-in for the host server's query tree: nodes that test one entity in memory.
package jetbrains.exodus.query

import jetbrains.exodus.database.TransientEntityImpl
import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(e: Entity): Boolean
}

// a null value matches entities where the property is unset
class PropertyEqual(private val name: String, private val value: Comparable<*>?) : NodeBase() {
    override fun matches(e: Entity) = (e as TransientEntityImpl).getProperty(name) == value
}

// a null target matches entities without the link
class LinkEqual(private val name: String, private val target: Entity?) : NodeBase() {
    override fun matches(e: Entity) = (e as TransientEntityImpl).getLinks(name).let { if (target == null) it.isEmpty() else target in it }
}

class And(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(e: Entity) = left.matches(e) && right.matches(e)
}

class UnaryNot(private val node: NodeBase) : NodeBase() {
    override fun matches(e: Entity) = !node.matches(e)
}
