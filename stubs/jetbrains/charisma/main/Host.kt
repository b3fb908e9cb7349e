// Stand-in for the host server's start-up: its entity model, legacy classes, root user, refactorings and application state.
package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.complex.common.XdBundleCustomFieldDefaults
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.customfields.accessControl.ClassAccessControl
import jetbrains.charisma.customfields.accessControl.PropertyAccessControl
import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.charisma.persistence.customfields.meta.YType
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.smartui.watchFolder.StarService
import jetbrains.charisma.timeTracking.TimeTrackingProvider
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.youtrack.core.security.Permissions
import jetbrains.youtrack.core.ssl.SSLContextFactory
import jetbrains.charisma.refactoring.Refactoring
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.StorageImpl
import jetbrains.youtrack.persistent.*
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

object Host {
    /** Registers the host's entity types and their legacy classes in the store. */
    @JvmStatic
    fun registerModel() {
        XdModel.register(XdUser, XdUserGroup, XdProject, XdIssueTag, XdIssueAttachment, XdIssueLinkPrototype, XdIssue, XdSavedQuery,
            XdApplicationMetaData, XdCustomFieldPrototype, XdField, XdFieldBundle, XdProjectCustomField,
            XdBundleProjectCustomField, XdBundleCustomFieldDefaults)
        val prototypes = CustomFieldPrototypeImpl()
        mapOf("User" to UserImpl(), "Issue" to IssueImpl(), "Project" to ProjectImpl(), "Storage" to StorageImpl(),
            "ApplicationMetaData" to ApplicationMetaDataImpl(), "UserGroup" to UserGroupImpl(), "IssueLinkPrototype" to IssueLinkPrototypeImpl(),
            "ProjectCustomField" to ProjectCustomFieldImpl(), "CustomFieldPrototype" to prototypes,
            "AbstractCustomFieldPrototype" to prototypes).forEach { (type, impl) -> DnqUtils.setPersistentClassInstance(type, impl) }
    }

    /** Within a transaction: the application metadata and the root user, an administrator, when the store has none. */
    @JvmStatic
    fun createRoot() {
        if (XdApplicationMetaData.all().firstOrNull() == null) XdApplicationMetaData.new { }
        if (UserImpl.findUser("root") == null) {
            val root = XdUser.new { login = "root"; fullName = "root" }
            PrimitiveAssociationSemantics.set(root.entity, "permissions", Permission.values().joinToString(","))
        }
    }

    /** Within a transaction: applies each refactoring of the context that the application metadata does not record as applied. */
    @JvmStatic
    fun applyRefactorings(context: ApplicationContext) {
        val meta = xdApplicationMetaData
        val applied = PrimitiveAssociationSemantics.get(meta.entity, "appliedRefactorings", String::class.java, "").split(',')
        context.getBeansOfType(Refactoring::class.java).values.filter { it.name !in applied }.forEach { it.apply(meta.entity) }
        context.getBeansOfType(XdRefactoring::class.java).values.filter { it.javaClass.simpleName !in applied }.forEach { it.apply(meta) }
    }

    /** Moves the application to the state: every state listener of the context hears it. */
    @JvmStatic
    fun changeState(context: ApplicationContext, state: ApplicationState) {
        context.getBeansOfType(SingleElementApplicationStateListener::class.java).values.forEach { it.stateChanged(state) }
    }
}

/** The host's beans, and which entity types and properties scripts see (a name ending in "!" is read-only). */
@Configuration(proxyBeanMethods = false)
class HostBeans {
    private val visible = mapOf(
        "Issue" to listOf("summary", "description", "numberInProject!", "project!", "reporter!", "tags", "permittedGroup", "permittedUser", "attachments!", "deleted!"),
        "Project" to listOf("name", "shortName!"),
        "User" to listOf("login!", "fullName", "groups!", "permissions!"),
        "UserGroup" to listOf("name"),
        "IssueTag" to listOf("name"),
        "IssueLinkPrototype" to listOf("name!", "sourceToTarget!", "targetToSource!", "directed!"),
        "Field" to listOf("name!"),
        "SavedQuery" to listOf("name!", "query!"))

    @Bean fun transientEntityStore(): TransientEntityStore = TransientEntityStore.getInstance()
    @Bean fun modelMetaData() = ModelMetaData
    @Bean fun localizer() = Localizer("host.messages")
    @Bean fun currentUser() = CurrentUserProvider()
    @Bean fun permissions() = Permissions()
    @Bean fun starService() = StarService()
    @Bean fun timeTrackingProvider() = TimeTrackingProvider()
    @Bean fun sslContextFactory() = SSLContextFactory()
    // the key storage: one Storage entity whose "entries" links hold the named key entries
    @Bean fun keyStorage(): Entity = TransientEntityStore.getInstance().transactional(false, null, false) { it.create("Storage") }
    // predefined scripts are those the loaders stored from the class path: only the loaders set a script's original hash
    @Bean fun predefinedScripts() = jetbrains.youtrack.scripts.model.PredefinedScriptsAware { name ->
        jetbrains.youtrack.scripts.persistent.XdScript.all().asSequence().any { it.originalHash != null && it.fullName.toString() == name }
    }

    @Bean fun yTypes(): List<YType> = visible.keys.map { YClazz(it) }

    @Bean fun classAccessControl(): List<ClassAccessControl> = visible.map { (type, properties) ->
        ClassAccessControl(type).apply {
            propertiesAccessControl = AccessControlDomain.values().flatMap { domain ->
                properties.map { PropertyAccessControl(it.removeSuffix("!"), domain, readOnly = it.endsWith("!")) }
            }
        }
    }
}
