package jetbrains.youtrack.scripts.ydata

private val DOC_MISSING = "TODO documentation missing"

/**
 * The backslash stops Kotlin from reading $ignore as a string template.
 */
private val DOC_IGNORE = "\$ignore"
