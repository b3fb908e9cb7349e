/*
 * Holds the package.json youtrack block: the auto-attach and read-only flags, both false by
 * default.
 */
package jetbrains.youtrack.scripts.packageJson

import com.fasterxml.jackson.annotation.JsonProperty

class YouTrackAttributes {
    constructor() {}

    @JsonProperty
    var autoAttached: Boolean = false

    @JsonProperty
    var readOnly: Boolean = false
}
