// Stand-in for the host hub import API: the error raised when an export to the hub fails.
package jetbrains.youtrack.api.ring

interface RingImporter {
    class ExportFailedException(val hubErrorMessage: String) : RuntimeException(hubErrorMessage)
}
