// Stand-in for the host server's database: fills the store from a JSON file with one key per entity kind.
package jetbrains.charisma.main

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistence.customfields.findProjectCustomField
import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.AssociationEndType
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.persistent.XdProject
import java.io.File

object HostData {
    /** Within a transaction: creates the groups, users, custom fields, projects, link types, tags, saved queries, script packages and issues of the file. */
    @JvmStatic
    fun load(file: File) {
        val data = ObjectMapper().readTree(file)
        val session = TransientEntityStore.getInstance().session()
        fun create(type: String, node: JsonNode, vararg properties: String) =
            session.create(type).apply { properties.forEach { p -> node.get(p)?.let { setProperty(p, it.asText()) } } }
        fun <T> known(value: T?, what: String): T = value ?: throw IllegalArgumentException("Unknown $what in ${file.name}")
        fun user(login: String) = known(UserImpl.findUser(login), "user $login")
        fun group(name: String) = known(UserGroupImpl.findUserGroup(name), "group $name")
        fun prototype(name: String) = known(QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", PropertyEqual("name", name))), "custom field $name")

        data.path("groups").forEach { g ->
            create("UserGroup", g, "name", "permissions").apply { listOf("allUsersGroup", "addNewUser").forEach { setProperty(it, g.path(it).asBoolean(false)) } }
        }
        data.path("users").forEach { u ->
            val user = create("User", u, "login", "fullName", "permissions", "dateFieldFormat", "timeZoneId")
            u.path("groups").forEach { user.addLink("groups", group(it.asText())) }
        }
        // a custom field: its type, the permissions that read and write it, and for a bundle type its values
        data.path("customFields").forEach { f ->
            val prototype = create("CustomFieldPrototype", f, "name")
            val type = CustomFieldType.byName(f.path("type").asText())
            prototype.setProperty("fieldType", type.name)
            prototype.setProperty("readPermissionName", f.path("readPermission").asText("READ_ISSUE"))
            prototype.setProperty("writePermissionName", f.path("writePermission").asText("UPDATE_ISSUE"))
            if (type !is SimpleCustomFieldType<*>) {
                // the issue holds a value of this field over a link named by the prototype's id
                ModelMetaData.declare("Issue").ends[prototype.toIdString()] = AssociationEndMetaData(prototype.toIdString(),
                    if (type is UserFieldType) "User" else "Field", if (type.isMultiValue) AssociationEndCardinality._0_n else AssociationEndCardinality._0_1,
                    AssociationEndType.DirectedAssociationEnd, null)
            }
            if (type is BundleCustomFieldType<*>) {
                val bundle = create("FieldBundle", f, "name")
                f.path("values").forEach { bundle.addLink("children", session.create("Field").apply { setProperty("name", it.asText()) }) }
                prototype.addLink("defaults", session.create("BundleCustomFieldDefaults").apply { addLink("bundle", bundle) })
            }
        }
        // a project's field of a bundle type uses the values of the prototype
        data.path("projects").forEach { p ->
            val project = create("Project", p, "shortName", "name")
            p.path("fields").forEach {
                val prototype = prototype(it.asText())
                val bundle = AssociationSemantics.getToOne<Entity>(AssociationSemantics.getToOne(prototype, "defaults"), "bundle")
                session.create(if (bundle == null) "ProjectCustomField" else "BundleProjectCustomField").apply {
                    addLink("project", project)
                    addLink("prototype", prototype)
                    bundle?.let { b -> addLink("bundle", b) }
                }
            }
        }
        // a link type with a targetToSource name is directed; its sourceToTarget name is its name unless given
        data.path("linkTypes").forEach { l ->
            create("IssueLinkPrototype", l, "name", "targetToSource").apply {
                setProperty("sourceToTarget", l.path("sourceToTarget").asText(l.path("name").asText()))
                setProperty("directed", l.has("targetToSource"))
            }
        }
        data.path("tags").forEach { t ->
            val tag = create("IssueTag", t, "name")
            t.get("owner")?.let { tag.addLink("owner", user(it.asText())) }
            t.get("visibleForGroup")?.let { tag.addLink("visibleForGroup", group(it.asText())) }
        }
        data.path("savedQueries").forEach { q -> create("SavedQuery", q, "name", "query").addLink("owner", user(q.path("owner").asText())) }
        // refactorings the store records as applied, and script packages in their old forms: a package may lack a version
        // and carry "converted"; a script is a WorkflowRule unless its type says Script or ImportScript
        if (data.has("appliedRefactorings")) xdApplicationMetaData.entity.setProperty("appliedRefactorings", data.path("appliedRefactorings").joinToString(",") { it.asText() })
        data.path("packages").forEach { p ->
            val pkg = create("Workflow", p, "name")
            p.get("version")?.let { pkg.setProperty("version", it.asInt()) }
            listOf("converted", "readOnly").forEach { k -> p.get(k)?.let { pkg.setProperty(k, it.asBoolean()) } }
            p.path("scripts").forEach { s ->
                val script = create(s.path("type").asText("WorkflowRule"), s, "name")
                script.setBlobString("script", s.path("text").asText())
                AggregationAssociationSemantics.setManyToOne(pkg, "rules", "workflow", script)
            }
        }
        // issues are numbered in their project in the order of the file, so that links can name them by id
        val issues = data.path("issues").map { i ->
            val project = known(ProjectImpl.findProject(i.path("project").asText()), "project ${i.path("project")}")
            val issue = create("Issue", i, "summary", "importedId")
            issue.setBlobString("description", i.get("description")?.asText())
            issue.setProperty("numberInProject", XdProject.wrap(project).nextIssueNumber())
            if (i.path("deleted").asBoolean()) issue.setProperty("deleted", true)
            issue.addLink("project", project)
            issue.addLink("reporter", user(i.path("reporter").asText("root")))
            i.get("draftOwner")?.let { issue.addLink("draftOwner", user(it.asText())) }
            i.path("tags").forEach { t ->
                issue.addLink("tags", known(QueryOperations.getFirst(QueryOperations.query(null, "IssueTag", PropertyEqual("name", t.asText()))), "tag $t"))
            }
            i.path("fields").fields().forEach { (name, value) -> setField(issue, project, prototype(name), value) }
            issue to i
        }
        val links = IssueLinkPrototypeImpl()
        issues.forEach { (issue, i) ->
            i.path("links").fields().forEach { (name, ids) ->
                val linkType = known(QueryOperations.queryGetAll("IssueLinkPrototype").firstOrNull { name == text(it, "sourceToTarget") || name == text(it, "targetToSource") }, "link $name")
                ids.forEach {
                    val other = known(IssueImpl.fromId(it.asText()), "issue $it")
                    if (name == text(linkType, "sourceToTarget")) links.link(issue, other, linkType) else links.link(other, issue, linkType)
                }
            }
        }
    }

    // a value is given as text, an array of texts for a field of many values
    private fun setField(issue: Entity, project: Entity, prototype: Entity, value: JsonNode) {
        val field = findProjectCustomField(project, prototype) ?: throw IllegalArgumentException("No field ${text(prototype, "name")} in the project")
        val type = CustomFieldType.of(prototype)
        val values = (if (value.isArray) value.toList() else listOf(value)).map {
            if (type is SimpleCustomFieldType<*>) type.parse(it.asText())
            else ProjectCustomFieldImpl().createValueFromStringSafe(it.asText(), field) ?: throw IllegalArgumentException("Unknown value $it of ${text(prototype, "name")}")
        }
        CustomFieldPrototypeImpl().setValue(issue, if (type.isMultiValue) values else values.firstOrNull(), prototype)
    }

    private fun text(e: Entity, property: String): String? = PrimitiveAssociationSemantics.get(e, property, String::class.java, null)
}
