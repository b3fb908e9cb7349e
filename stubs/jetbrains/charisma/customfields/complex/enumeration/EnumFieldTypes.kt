// Stand-in for the host server's custom fields: the enum bundle field types.
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdField

val singleEnumFieldType = BundleCustomFieldType<XdField>("enum[1]")
val multiEnumFieldType = BundleCustomFieldType<XdField>("enum[*]")
