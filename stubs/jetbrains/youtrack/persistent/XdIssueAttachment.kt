// Stand-in for the host attachment entity: its file data is kept as a byte-per-char property "content".
package jetbrains.youtrack.persistent

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp
import java.io.InputStream

class XdIssueAttachment(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueAttachment>() {
        fun new(content: InputStream?, init: XdIssueAttachment.() -> Unit): XdIssueAttachment = new {
            PrimitiveAssociationSemantics.set(entity, "content", content?.use { String(it.readBytes(), Charsets.ISO_8859_1) })
            init()
        }
    }

    val content: InputStream?
        get() = PrimitiveAssociationSemantics.get(entity, "content", String::class.java, null)
            ?.byteInputStream(Charsets.ISO_8859_1)

    var name by xdStringProp()
    var charset by xdStringProp()
    var mimeType by xdStringProp()
    var size by xdLongProp()
    var author by xdLink0_1(XdUser)
    var issue by xdLink0_1(XdIssue)
}
