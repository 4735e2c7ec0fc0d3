/*
 * Builds request path strings for the HTTP client: session routes are functions that put the
 * session id under the private v1 prefix, while the mapping, upload and lint-check routes are
 * fixed constants.
 */
package io.ellarix.sdk.http

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
object EllarixEndpoints {
    private const val API = "/api/v1/private"

    fun connect(sessionId: String): String = "$API/sessions/$sessionId"
    fun timelineEvents(sessionId: String): String = "$API/sessions/$sessionId/timeline-events/"
    fun ping(sessionId: String): String = "$API/sessions/$sessionId/ping/"
    fun timelineCrashReport(sessionId: String): String =
        "$API/sessions/$sessionId/timeline-crash-report/"

    const val MAPPING_FILES = "$API/mapping-files"
    /**
     * These three paths do not start with the private API prefix, so they are written as full
     * literals.
     */
    const val UPLOAD_CRASH_REPORT = "/upload/crash-report"
    const val UPLOAD_DSYM = "/upload/dsym"
    const val BUILD_LINT_CHECK = "/api/v1/build/lint-check"
}
