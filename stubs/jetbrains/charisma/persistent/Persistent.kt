// Stand-in for the host server's persistent layer: shared beans and services, application metadata, issue containers.
package jetbrains.charisma.persistent

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permissions
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.query.firstOrNull
import java.util.concurrent.CopyOnWriteArrayList

val currentUser: CurrentUserProvider
    get() = ServiceLocator.getBean("currentUser") as CurrentUserProvider

val loggedInUser: Entity
    get() = checkNotNull(currentUser.get()) { "No logged in user" }

@JvmName("loggedInUserEntity")
fun getLoggedInUser(): Entity = loggedInUser

val permissions: Permissions
    get() = ServiceLocator.getBean("permissions") as Permissions

val xdApplicationMetaData: XdApplicationMetaData
    get() = checkNotNull(XdApplicationMetaData.all().firstOrNull()) { "No application metadata" }

val issueLinkPrototypeService = IssueLinkPrototypeImpl()

val competitorLinksProviders = CompetitorLinksProvider()

val issueCopyHandlers = IssueCopyHandlers()

// an imported issue's origin is its imported id: the URL of the issue there, whose last part is its key
class CompetitorLinksProvider {
    fun forIssue(issue: Entity) = this

    fun getIssueUrl(issue: Entity): String? = PrimitiveAssociationSemantics.get(issue, "importedId", String::class.java, null)?.takeIf { "://" in it }

    fun getIssueKey(issue: Entity): String? = PrimitiveAssociationSemantics.get(issue, "importedId", String::class.java, null)?.substringAfterLast('/')
}

class IssueCopyHandlers {
    val handlers = CopyOnWriteArrayList<(Entity, Entity) -> Unit>()

    fun handle(from: Entity, to: Entity) = handlers.forEach { it(from, to) }
}

interface IIssueContainer {
    fun getIssue(): Entity
}

class ApplicationMetaDataImpl : BasePersistentClassImpl() {
    fun saveAsAppliedRefactoring(refactoringName: String, appMetaData: Entity) {
        val applied = PrimitiveAssociationSemantics.get(appMetaData, "appliedRefactorings", String::class.java, null)
        PrimitiveAssociationSemantics.set(appMetaData, "appliedRefactorings", if (applied == null) refactoringName else "$applied,$refactoringName")
    }
}
