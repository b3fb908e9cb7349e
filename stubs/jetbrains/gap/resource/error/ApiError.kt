// Stand-in for the host REST framework's JSON error body.
package jetbrains.gap.resource.error

class ApiError(val error: String, val description: String?, val developerMessage: String?, val type: String?)
