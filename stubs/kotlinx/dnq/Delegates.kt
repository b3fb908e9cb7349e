// Stand-in for the host server's entity DSL: property and link delegates; each also declares its metadata.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.exodus.database.TransientEntityImpl
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.AssociationEndType
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.exodus.query.metadata.PropertyType
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaGetter
import kotlinx.dnq.query.XdMutableQuery
import org.joda.time.DateTime

class XdDelegate<V>(
    internal val declare: (EntityMetaData, String) -> Unit,
    private val read: (TransientEntityImpl, String) -> V,
    private val write: ((TransientEntityImpl, String, V) -> Unit)? = null
) : ReadWriteProperty<XdEntity, V> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = read(thisRef.entity as TransientEntityImpl, property.name)

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) = write!!(thisRef.entity as TransientEntityImpl, property.name, value)
}

private fun <V> prop(typeName: String, kind: PropertyType = PropertyType.PRIMITIVE, required: Boolean = false,
                     read: (Any?) -> V, write: (V) -> Comparable<*>? = { it as Comparable<*>? }) = XdDelegate(
    { m, n ->
        m.properties[n] = SimplePropertyMetaDataImpl(typeName, kind)
        if (required) m.requiredProperties.add(n)
    },
    { e, n -> read(if (kind == PropertyType.TEXT) e.getBlobString(n) else e.getProperty(n)) },
    { e, n, v -> if (kind == PropertyType.TEXT) e.setBlobString(n, v as String?) else e.setProperty(n, write(v)) })

fun xdStringProp() = prop("string", read = { it as String? })

fun xdBlobStringProp() = prop("string", PropertyType.TEXT, read = { it as String? })

fun xdLongProp() = prop("long", read = { it as Long? ?: 0L })

fun xdIntProp() = prop("int", read = { it as Int? ?: 0 })

/**
 * Unlike xodus-dnq, where reading an unset required property throws, this stub only records the
 * requirement in the metadata and reads an unset value as 0.
 */
fun xdRequiredIntProp() = prop("int", required = true, read = { it as Int? ?: 0 })

fun xdBooleanProp() = prop("boolean", read = { it as Boolean? ?: false })

// stored as Long millis
fun xdDateTimeProp() = prop("long", read = { (it as Long?)?.let(::DateTime) }, write = { it?.millis })

private fun end(target: String, card: AssociationEndCardinality, type: AssociationEndType, opposite: String?): (EntityMetaData, String) -> Unit =
    { m, n -> m.ends[n] = AssociationEndMetaData(n, target, card, type, opposite) }

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> ownerType(p: KProperty1<T, *>) = XdModel.xdTypeOf(p.javaGetter!!.declaringClass) as XdEntityType<T>

/**
 * This stub takes only the target type, while the xodus-dnq link delegates also accept options
 * such as the delete policies.
 */
fun <R : XdEntity> xdLink0_1(entityType: XdEntityType<R>) = XdDelegate<R?>(
    end(entityType.entityType, AssociationEndCardinality._0_1, AssociationEndType.DirectedAssociationEnd, null),
    { e, n -> e.getLink(n)?.let { entityType.wrap(it) } },
    { e, n, v -> DirectedAssociationSemantics.setToOne(e, n, v?.entity) })

fun <R : XdEntity> xdLink0_N(entityType: XdEntityType<R>) = XdDelegate(
    end(entityType.entityType, AssociationEndCardinality._0_n, AssociationEndType.DirectedAssociationEnd, null),
    { e, n -> XdMutableQuery(entityType, Iterable { e.getLinks(n).iterator() }) { e.addLink(n, it.entity) } })

fun <C : XdEntity> xdChildren0_N(childToParent: KProperty1<C, *>) = XdDelegate(
    { m, n -> end(ownerType(childToParent).entityType, AssociationEndCardinality._0_n, AssociationEndType.ParentEnd, childToParent.name)(m, n) },
    { e, n ->
        XdMutableQuery(ownerType(childToParent), Iterable { e.getLinks(n).iterator() }) {
            AggregationAssociationSemantics.createOneToMany(e, n, childToParent.name, it.entity)
        }
    })

fun <P : XdEntity> xdParent(parentToChildren: KProperty1<P, *>) = XdDelegate(
    { m, n -> end(ownerType(parentToChildren).entityType, AssociationEndCardinality._1, AssociationEndType.ChildEnd, parentToChildren.name)(m, n) },
    { e, n -> ownerType(parentToChildren).wrap(e.getLink(n)!!) })
