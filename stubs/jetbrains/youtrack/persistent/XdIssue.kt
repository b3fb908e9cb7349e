// Stand-in for the host issue entity: its stored fields, links and the copy helpers the scripts use.
package jetbrains.youtrack.persistent

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngine
import kotlinx.dnq.XdDelegate
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssue>() {
        fun new(reporter: XdUser, project: XdProject, init: XdIssue.() -> Unit = {}): XdIssue = new {
            this.reporter = reporter
            this.project = project
            init()
            // an issue that nothing numbered takes the next number in its project
            if (PrimitiveAssociationSemantics.get(entity, "numberInProject", Long::class.javaObjectType, null) == null) numberInProject = project.nextIssueNumber()
        }
    }

    var importedId by xdStringProp()
    var summary by xdStringProp()
    var description by xdBlobStringProp()
    var usesMarkdown by xdBooleanProp()
    var numberInProject by xdLongProp()
    var deleted by xdBooleanProp()
    var reporter by xdLink0_1(XdUser)
    var draftOwner by xdLink0_1(XdUser)
    val tags by xdLink0_N(XdIssueTag)
    val permittedGroup by xdLink0_N(XdUserGroup)
    val permittedUser by xdLink0_N(XdUser)
    val attachments by xdLink0_N(XdIssueAttachment)

    // a required link: the 0..1 link's metadata with a non-null value
    var project: XdProject by XdDelegate(xdLink0_1(XdProject).declare,
        { e, n -> XdProject.wrap(e.getLink(n)) }, { e, n, v -> DirectedAssociationSemantics.setToOne(e, n, v.entity) })

    // the rule engine's rules hear a new issue before and after its workflow
    fun beforeWorkflow() = ruleEngine.runRules(entity, true)

    fun afterWorkflow() = ruleEngine.runRules(entity, false)

    fun copyCustomFields(from: XdIssue) {
        val impl = DnqUtils.getPersistentClassInstance<CustomFieldPrototypeImpl>(null, "CustomFieldPrototype")
        val sourceFields = from.project.fields.asIterable().map { it.prototype.entity }
        project.fields.asIterable().map { it.prototype.entity }.filter { it in sourceFields }.forEach {
            impl.setValue(entity, impl.getValue(from.entity, it), it)
        }
    }
}
