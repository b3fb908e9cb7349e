// Stand-in for the host scripting API annotations: they mark Kotlin members exported to workflow scripts (runtime-retained).
package jetbrains.youtrack.api.workflow.annotations

enum class ApiScope { WORKFLOW, PLUGIN }

enum class Access { R }

enum class MpsType(val typeName: String)

annotation class ApiMethod(val scopes: Array<ApiScope>, val name: String = "")

annotation class ApiDoc(val value: String)

annotation class ApiDocReturns(val value: String)

annotation class ApiSince(val value: String)

annotation class ApiJsAcceptsJson

annotation class ApiJsDocIgnore

annotation class ApiJsIgnore

annotation class ApiJsOptional

annotation class ApiMpsIgnore

annotation class ApiMpsType(val value: MpsType)

annotation class ApiClass

annotation class ApiPropertiesContainer

annotation class ApiAccess(val scope: ApiScope, val access: Access)

annotation class ApiProperty(val access: Array<ApiAccess>, val dbName: String = "", val name: String = "")
