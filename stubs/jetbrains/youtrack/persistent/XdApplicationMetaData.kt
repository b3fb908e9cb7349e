// Stand-in for the host application settings entity; without a stored zone it uses the JVM's default zone.
package jetbrains.youtrack.persistent

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdStringProp
import java.util.TimeZone

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdApplicationMetaData>()

    var defaultDateFieldFormat by xdStringProp()

    val defaultTimeZoneId: String
        get() = PrimitiveAssociationSemantics.get(entity, "defaultTimeZoneId", String::class.java, TimeZone.getDefault().id)
}
