// Stand-in for the host server's watch folders: a user's saved queries and star tag.
package jetbrains.charisma.smartui.watchFolder

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations

object SavedQueryImpl {
    @JvmStatic
    fun getSavedQueries(user: Entity): Iterable<Entity> = QueryOperations.query(null, "SavedQuery", LinkEqual("owner", user))
}

class StarService {
    fun getStarName() = "Star"

    fun findStar(user: Entity): Entity? =
        QueryOperations.getFirst(QueryOperations.query(null, "IssueTag", And(PropertyEqual("name", getStarName()), LinkEqual("owner", user))))
}
