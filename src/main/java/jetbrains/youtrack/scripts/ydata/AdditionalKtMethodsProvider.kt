/*
 * Exposes a fixed list of YMethod metadata under one entity type name, returning the list given to
 * the constructor on every call.
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.persistence.customfields.meta.YMethod

internal class AdditionalKtMethodsProvider(private val typeName: String, private val _methods: List<YMethod>) : AdditionalMethodsProvider {
  override fun getTypeName(): String = typeName

  override fun getDescription(): String = "Methods defined in Kotlin for $typeName"

  override fun getMethods(): List<YMethod> {
    return _methods
  }
}
