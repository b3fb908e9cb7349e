// Stand-in for the host server's custom fields: the ownedField bundle field types.
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdField

val singleOwnedFieldType = BundleCustomFieldType<XdField>("ownedField[1]")
val multiOwnedFieldType = BundleCustomFieldType<XdField>("ownedField[*]")
