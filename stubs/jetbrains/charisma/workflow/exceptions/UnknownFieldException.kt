// Stand-in for the host server's workflow errors: a field name that an entity kind does not have.
package jetbrains.charisma.workflow.exceptions

class UnknownFieldException(entityKind: String, fieldName: String) : RuntimeException("Unknown field $fieldName of $entityKind")
