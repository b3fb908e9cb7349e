// Stand-in for the host server's custom fields: the state bundle field types.
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdField

val singleStateFieldType = BundleCustomFieldType<XdField>("state[1]")
