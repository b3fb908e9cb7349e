// Stand-in for the host REST layer's bad-request error (HTTP 400) carrying a message key and its arguments.
package jetbrains.youtrack.gaprest.exception

class LocalizedBadRequestException(val key: String, vararg val params: Any?) : RuntimeException(key)
