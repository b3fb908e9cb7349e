/*
 * Loads script sources from the classpath. Each package.json under a root folder names a package,
 * and the .js files whose URLs start with that package's folder become its scripts. getScripts
 * resolves both resource sets once and groups the scripts by folder prefix. processPackage then
 * reads the package metadata and builds a ScriptFile for each script.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.springframework.configuration.runtime.MyPathMatchingResourcePatternResolver
import org.springframework.core.io.DefaultResourceLoader
import org.springframework.core.io.Resource

open class ScriptPackagesLoader(public val rootFolderPath: String) : ScriptsLoader() {


    // Every package.json found under the root folder defines a package; its scripts are the .js files below it
    override fun getScripts(): Iterable<ScriptSource> {
        // Ensures exactly one leading and one trailing slash, so "scripts" and "/scripts/" both
        // become "/scripts/".
        val folder = (if (rootFolderPath.startsWith("/")) "" else "/") + rootFolderPath + if (rootFolderPath.endsWith("/")) "" else "/"
        val resolver = MyPathMatchingResourcePatternResolver(DefaultResourceLoader())
        val jsons = resolver.getResources("classpath*:$folder**/package.json");
        val scripts = resolver.getResources("classpath*:$folder**/*.js");
        return jsons.map { json ->
            val path = json.url.toString()
            val pathPrefix = path.removeSuffix("package.json")
            val scriptsInPackage = scripts.filter { it.url.toString().startsWith(pathPrefix) }

            processPackage(pathPrefix, json, scriptsInPackage)
        }.flatten()
    }

    private fun processPackage(pathPrefix:String, json: Resource, scripts: Iterable<Resource>): Iterable<ScriptSource> {
        val pkg = packageJsonMarshaller.unmarshall(json.inputStream)
        // A package without a name aborts the whole getScripts call.
        val packageName = pkg.name ?: throw IllegalArgumentException("${json.url} does not declare package name")
        return scripts.map { resource ->
            val url = resource.url
            val path = url.toString()
            // The name is the package name plus the path below the package folder, without .js, so
            // package "p" with script pkg/lib/a.js gives "p/lib/a".
            val file = ScriptFile("$packageName/" + path.removePrefix(pathPrefix).removeSuffix(".js"), url)
                    .setVersion(0)
                    .setReadOnly(pkg.youTrackAttributes.readOnly)
                    .setAutoAttached(pkg.youTrackAttributes.autoAttached)
            // The title falls back to the package name.
            return@map file.setTitle(pkg.title ?: pkg.name)
        }
    }

}
