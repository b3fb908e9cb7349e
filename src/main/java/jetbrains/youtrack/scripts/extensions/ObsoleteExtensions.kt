/*
 * Lets a script start a new issue for a user from a project short name alone.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
fun XdUser.createNewIssue(projectShortName: String): XdIssue {
    // The first project whose short name matches exactly receives the issue, with this user as
    // reporter; if no project matches, an IllegalArgumentException with a localized message
    // carrying the short name is thrown.
    return XdProject.all().filter { it.shortName eq projectShortName }.firstOrNull()?.let { proj: XdProject ->
        XdIssue.new(this, proj)
    } ?: throw IllegalArgumentException(localizer.localizedMsg("User.Project_with_short_name_{0}_not_found", projectShortName))
}
