// Stand-in for the host server's model metadata: entity types with supertypes, properties and association ends.
package jetbrains.exodus.query.metadata

import java.util.concurrent.ConcurrentHashMap

enum class PropertyType { PRIMITIVE, TEXT, BLOB }

enum class AssociationEndCardinality(val isMultiple: Boolean, val isRequired: Boolean) {
    _0_1(false, false), _1(false, true), _0_n(true, false)
}

enum class AssociationEndType { UndirectedAssociationEnd, DirectedAssociationEnd, ParentEnd, ChildEnd }

class SimplePropertyMetaDataImpl(val primitiveTypeName: String, val type: PropertyType)

class AssociationEndMetaData(
    val name: String,
    val oppositeEntityType: String,
    val cardinality: AssociationEndCardinality,
    val associationEndType: AssociationEndType,
    val oppositeEndName: String?
) {
    val oppositeEntityMetaData: EntityMetaData get() = ModelMetaData.declare(oppositeEntityType)
    val associationMetaData: AssociationMetaData get() = AssociationMetaData
}

// an association is described by its ends; each end names its opposite
object AssociationMetaData {
    fun getOppositeEnd(end: AssociationEndMetaData): AssociationEndMetaData? =
        end.oppositeEndName?.let { end.oppositeEntityMetaData.getAssociationEndMetaData(it) }
}

object ModelMetaData {
    private val types = ConcurrentHashMap<String, EntityMetaData>()

    fun getEntityMetaData(type: String): EntityMetaData? = types[type]

    fun declare(type: String): EntityMetaData = types.getOrPut(type) { EntityMetaData(type) }

    // the type followed by its supertypes
    fun typeChain(type: String): List<String> = generateSequence(type) { types[it]?.superType }.toList()

    fun isA(type: String, superType: String) = superType in typeChain(type)
}
