// Stand-in for the host REST layer's exception-mapper helper: starts a JSON response with the given status.
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

interface YouTrackGapExceptionMapper {
    fun jsonResponse(status: Int): Response.ResponseBuilder = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
}
