/*
 * Extension functions that let workflow and plugin scripts find, create and copy issues, and read
 * user and group properties. Both public copy paths create the new issue first and then fill it
 * through copyProperties. copy(project) creates it through the three-argument XdIssue.new, which
 * also assigns the next number in the project. createCopy first checks the CREATE_ISSUE
 * permission, then creates and flushes the copy while the rule engine ignores the current thread.
 * The external ID and URL lookups each pick a provider for the issue and ask it for the value.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.charisma.persistent.competitorLinksProviders
import jetbrains.charisma.persistent.issueLinkPrototypeService
import jetbrains.charisma.persistent.issueCopyHandlers
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiJsAcceptsJson
import jetbrains.youtrack.api.workflow.annotations.ApiJsDocIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiJsOptional
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.api.workflow.annotations.ApiSince
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("Finds an issue by the ID that was assigned to the issue or similar object in an originating third-party system.")
@ApiDocReturns("The issue with the specified external ID.")
fun XdIssue.Companion.findByImportedId(@ApiDoc("The external ID.") id: String): XdIssue? =
        permissions.excludeDraftsAndDeleted(XdIssue.all().entityIterable).asQuery(XdIssue).filter { it.importedId eq id }.firstOrNull()

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
fun XdIssue.Companion.new(@ApiDoc("Issue reporter.") reporter: XdUser,
                          @ApiDoc("Project that the new issue is to belong to.") project: XdProject,
                          @ApiDoc("Issue summary.") summary: String?): XdIssue {
    return XdIssue.new(reporter, project) {
        this.summary = summary
        // The number is taken from the project inside the init block, so every issue made through
        // this overload is numbered as it is created.
        numberInProject = project.nextIssueNumber()
    }
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("TODO migrate to another constructor or static method. Do not release this one")
fun XdIssue.Companion.new(project: XdProject): XdIssue = IssueImpl.constructor(null, project.entity).toXd<XdIssue>().also {
    // beforeWorkflow and afterWorkflow run in that order right after construction, and the
    // creation is then counted under the issue/imported statistic.
    it.beforeWorkflow()
    it.afterWorkflow()
    statisticsService.incForInstance(StatisticsFeatureDescription("issue", "imported"))
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Creates a copy of the issue.")
@ApiDocReturns("The copy of the original issue.")
fun XdIssue.copy(@ApiDoc("Project to create new issue in.") @ApiSince("2018.1.40575") @ApiJsOptional project: XdProject): XdIssue {
    // The logged-in user becomes the reporter, and the source summary goes through the numbering
    // overload before the remaining properties are copied.
    val issue = XdIssue.new(loggedInUser.toXd<XdUser>(), project, this.summary)
    copyProperties(this, issue)
    return issue
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsDocIgnore
fun XdIssue.copy(): XdIssue {
    // The copy stays in the source issue's project.
    return this.copy(this.project)
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiMpsIgnore
@ApiDoc("Creates a copy of the issue. No workflows will be triggered for the newly created issue.\n" +
        "@Deprecated use copy() instead.")
@ApiDocReturns("The copy of the original issue.")
fun XdIssue.createCopy(): XdIssue {
    val user = loggedInUser.toXd<XdUser>()
    // The check runs before anything is created, so a user without CREATE_ISSUE in the source
    // project gets a LogicException and no partial issue.
    if (!user.hasPermissionInProject(Permission.CREATE_ISSUE, this.project)) {
        throw LogicException("You are not permitted to create issue.")
    }
    try {
        // The finally block removes the ignore mark even if creation, copying or flushing throws;
        // otherwise rules would stay suppressed for the rest of this thread's work.
        ruleEngine.addIgnoreThread()
        return XdIssue.new(user, this.project) {
            this.summary = this@createCopy.summary
            copyProperties(this@createCopy, this)
        }.also {
            // The flush happens while the thread is still ignored, so the saved copy does not
            // trigger workflows.
            flush()
            statisticsService.incForInstance(StatisticsFeatureDescription("issue", "copiedFromWorkflow"))
        }
    } finally {
        ruleEngine.removeIgnoreThread()
    }
}

/**
 * Copies content into an already created issue; the summary, reporter, project and number are left
 * to the caller.
 */
private fun copyProperties(from: XdIssue, to: XdIssue) {
    to.description = from.description
    to.usesMarkdown = from.usesMarkdown

    // the star tag is personal and is not copied
    val starName = starService.getStarName()
    // For example, tags {star, bug} on the source give the copy only bug.
    to.tags.addAll(from.tags.filter { it.name ne starName })
    to.permittedGroup.addAll(from.permittedGroup)
    to.permittedUser.addAll(from.permittedUser)

    to.copyCustomFields(from)
    issueLinkPrototypeService.copyIssueLinksTo(from.entity, to.entity)

    // Each attachment is rebuilt from its content with the same name, charset, MIME type, size and
    // author, and is bound to the copy; the copy never shares the source's attachment entities.
    from.attachments.asSequence().forEach { attachment ->
        val attachmentCopy = XdIssueAttachment.new(attachment.content) {
            name = attachment.name
            charset = attachment.charset
            mimeType = attachment.mimeType
            size = attachment.size
            author = attachment.author
            issue = to
        }
        to.attachments.add(attachmentCopy)
    }
    to.draftOwner = from.draftOwner
    // The copy handlers run last, so they see a copy whose fields, links, tags and attachments are
    // already filled.
    issueCopyHandlers.handle(from.entity, to.entity)
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiMpsIgnore
@ApiDoc("The URL for an issue or similar object in an originating third-party system.")
@ApiSince("2018.2.42312")
fun XdIssue.getExternalUrl(): String? =
        competitorLinksProviders.forIssue(this.entity).getIssueUrl(this.entity)

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiMpsIgnore
@ApiDoc("The visible ID of an issue or similar object in an originating third-party system.")
@ApiSince("2018.2.42312")
fun XdIssue.getExternalId(): String? =
        competitorLinksProviders.forIssue(this.entity).getIssueKey(this.entity)

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The full name of the user or the login if the full name is not set.")
val XdUser.visibleName: String
    get() = this.visibleName


@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Finds a group by name.")
@ApiDocReturns("The specified user group, or null when a group with the specified name is not found.")
fun XdUserGroup.Companion.findByName(@ApiDoc("The name of the group to search for.") name: String): XdUserGroup? =
        XdUserGroup.filter { it.name eq name }.firstOrNull()


@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiMpsIgnore
@ApiDoc("If the group is the All Users group, this property is `true`.")
val XdUserGroup.isAllUsersGroup: Boolean
    get() = this.allUsersGroup


@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiMpsIgnore
@ApiDoc("If the auto-join option is enabled for the group, this property is `true`.")
val XdUserGroup.isAutoJoin: Boolean
    get() = this.addNewUser
