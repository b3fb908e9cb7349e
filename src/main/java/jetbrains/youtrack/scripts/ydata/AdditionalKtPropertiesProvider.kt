/*
 * Exposes a fixed list of YField metadata under one entity type name, returning the list given to
 * the constructor on every call.
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.persistence.customfields.meta.YField

internal class AdditionalKtPropertiesProvider(private val typeName: String, private val _properties: List<YField>) : AdditionalPropertiesProvider {
  override fun getTypeName(): String = typeName

  override fun getDescription(): String = "Properties defined in Kotlin for $typeName"

  override fun getProperties(): List<YField> {
    return _properties
  }
}
