// Stand-in for the host server's custom fields: the version bundle field types.
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdField

val singleVersionFieldType = BundleCustomFieldType<XdField>("version[1]")
val multiVersionFieldType = BundleCustomFieldType<XdField>("version[*]")
