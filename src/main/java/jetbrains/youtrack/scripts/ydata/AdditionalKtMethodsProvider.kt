package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.persistence.customfields.meta.YMethod

private class AdditionalKtMethodsProvider(override val typeName: String, private val _methods: List<YMethod>) : AdditionalMethodsProvider {
  override val description: String
    get() = "Methods defined in Kotlin for $typeName"

  override fun getMethods(): List<YMethod> {
    // Returns the list passed at construction, so every call yields that same instance.
    return _methods
  }
}
