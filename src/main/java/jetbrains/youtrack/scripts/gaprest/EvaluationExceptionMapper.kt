/*
 * Turns an EvaluationException raised by a REST call into an HTTP 400 JSON response carrying an
 * ApiError titled as a scripting error.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.scripts.persistence.EvaluationException

import org.springframework.stereotype.Component

@Component
@Provider
class EvaluationExceptionMapper : ExceptionMapper<EvaluationException>, YouTrackGapExceptionMapper {
    /**
     * The argument must not be null because of the !! check; a null message gets a fixed fallback
     * text in the second field, while the third field gets the raw message, which may be null.
     */
    override fun toResponse(exception: EvaluationException?): Response? {
        return jsonResponse(400)
            .entity(
                ApiError(
                    "Scripting error",
                    exception!!.message ?: "Unknown evaluation exception. See logs for details",
                    exception.message,
                    "text"
                )
            ).build()
    }
}
