// Stand-in for the host REST layer's error mappers: a localized bad request answers 400, any HTTP error its own status, both with the message.
package jetbrains.youtrack.gaprest.mappers

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

class LocalizedBadRequestExceptionMapper : ExceptionMapper<LocalizedBadRequestException>, YouTrackGapExceptionMapper {
    override fun toResponse(e: LocalizedBadRequestException): Response = jsonResponse(400)
        .entity(ApiError("Bad Request", localizer.localizedMsg(e.key, *e.params), null, null)).build()
}

class WebApplicationExceptionMapper : ExceptionMapper<WebApplicationException>, YouTrackGapExceptionMapper {
    override fun toResponse(e: WebApplicationException): Response =
        jsonResponse(e.response.status).entity(ApiError(e.response.statusInfo.reasonPhrase, e.message, null, null)).build()
}
