package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.persistence.customfields.meta.YField

private class AdditionalKtPropertiesProvider(override val typeName: String, private val _properties: List<YField>) : AdditionalPropertiesProvider {
  override val description: String
    get() = "Properties defined in Kotlin for $typeName"

  /**
   * Returns the list passed at construction, so every call yields that same instance.
   */
  override fun getProperties(): List<YField> {
    return _properties
  }
}
