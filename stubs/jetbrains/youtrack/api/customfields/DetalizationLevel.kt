// Stand-in for the host custom-field API: how detailed a rendered value is.
package jetbrains.youtrack.api.customfields

enum class DetalizationLevel { PRIMITIVE }
