// Stand-in for the host server's custom fields: a field type holding users.
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class UserFieldType(name: String) : CustomFieldType<Entity, Entity>(name) {
    override fun accepts(issue: Entity, prototype: Entity, value: Any) = DnqUtils._instanceOf(value, "User")
}
