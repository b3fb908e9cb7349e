/*
 * Tests the persisted script package model: package.json marshalling, zip and Base64 export with
 * reload through the loaders, access controllers, API version bookkeeping and predefined-script
 * flags. tx runs each step in its own StartTest.read transaction, so an assertion after a tx sees
 * the committed state. create and drop make and remove throwaway packages, and tests that alter
 * shared data undo it in finally blocks. find throws when the package is absent.
 */
package jetbrains.youtrack.scripts.persistent

import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.teamsys.dnq.database.EntityOperations
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipInputStream
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.scripts.loader.ScriptsLoaders
import jetbrains.youtrack.scripts.model.PredefinedScriptNamesHolder
import jetbrains.youtrack.scripts.packageJson.PackageJsonMarshallerImpl
import jetbrains.youtrack.scripts.persistence.PackageAccessController
import jetbrains.youtrack.scripts.persistence.PackageAccessControllers
import jetbrains.youtrack.scripts.persistence.WorkflowImpl
import jetbrains.youtrack.scripts.start.StartTest
import kotlinx.dnq.query.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class ScriptPackageFilesTest {
    companion object {
        @BeforeClass @JvmStatic fun boot() = StartTest.boot()
        /**
         * The API version the tests expect the application to report; new packages and marshalled
         * dependencies are compared against it.
         */
        const val API = "2024.1.5000"
    }

    private fun <T> tx(block: () -> T): T = StartTest.read(block)
    private val workflows = WorkflowImpl()
    /**
     * A getter, so the bean is fetched from the context on each use.
     */
    private val marshaller get() = StartTest.context.getBean("workflowPackageJsonMarshaller") as PackageJsonMarshallerImpl
    private fun find(name: String) = XdScriptPackage.find(name)!!
    /**
     * Marshals the stored entity inside a transaction and decodes the bytes as UTF-8.
     */
    private fun json(name: String) = tx { ByteArrayOutputStream().also { marshaller.marshall(find(name).entity, it) }.toString("UTF-8") }
    /**
     * Reads entries until nextEntry returns null; readBytes reads just the current entry, and each
     * is decoded with the platform charset.
     */
    private fun unzip(bytes: ByteArray) = ZipInputStream(ByteArrayInputStream(bytes)).let { z -> generateSequence { z.nextEntry }.associate { it.name to String(z.readBytes()) } }
    /**
     * Does nothing when the package is absent, so a finally block can call it after the test
     * already removed it.
     */
    private fun drop(name: String) = tx { XdScriptPackage.find(name)?.let { EntityOperations.remove(it.entity) } }
    private fun create(name: String, vararg scripts: String) = tx {
        // Each script's text is "exports.<name> = 1;\n", e.g. "a" gives "exports.a = 1;\n", which
        // the round-trip test compares.
        XdScriptPackage.new { this.name = name; title = "Title" }.also { p -> scripts.forEach { s -> p.rules.add(XdScript.new { this.name = s; script = "exports.$s = 1;\n" }) } }
    }
    /**
     * Throws NoSuchElementException if the package has no script of that name.
     */
    private fun script(pkg: String, name: String) = find(pkg).rules.toList().first { it.name == name }

    @Test
    fun packageJsonOfALoadedPackageIsIndentedAndReadsBack() {
        val text = json("calc")
        // The output is pretty-printed with two-space indent and " : " between key and value.
        assertTrue(text.contains("\n  \"title\" : \"Calculator\""))
        val pkg = marshaller.unmarshall(ByteArrayInputStream(text.toByteArray()))
        assertEquals("calc Calculator true true $API", "${pkg.name} ${pkg.title} ${pkg.youTrackAttributes.autoAttached} ${pkg.youTrackAttributes.readOnly} ${pkg.youtrackApiVersion}")
    }

    @Test
    fun marshallWritesTheKnownKeysAndUnmarshallIgnoresTheRest() {
        create("keys")
        try {
            val tree = ObjectMapper().readTree(json("keys"))
            // Exactly these five keys are written, in this order.
            assertEquals(listOf("name", "title", "description", "dependencies", "youtrack"), tree.fieldNames().asSequence().toList())
            assertEquals("""{"autoAttached":false,"readOnly":false}""", tree["youtrack"].toString())
            assertEquals("""{"@jetbrains/youtrack-scripting-api":"^$API"}""", tree["dependencies"].toString())
            tx { find("keys").minimalApiVersion = null }
            // With no minimal API version stored, marshalling still writes the application's
            // version with a caret.
            assertEquals("^$API", ObjectMapper().readTree(json("keys"))["dependencies"]["@jetbrains/youtrack-scripting-api"].asText())
            // "extra" and "youtrackApiVersion" are not among the known keys and are ignored; the
            // "~" range is stored without its prefix, as the next assertion shows.
            val input = """{"name": "keys", "title": "New", "description": "d", "extra": 1, "youtrackApiVersion": "9",
                "youtrack": {"autoAttached": true, "readOnly": true}, "dependencies": {"@jetbrains/youtrack-scripting-api": "~2023.2.100"}}"""
            tx { marshaller.unmarshall(find("keys").entity, ByteArrayInputStream(input.toByteArray())) }
            // autoAttached from the input is applied, while readOnly stays false on this stored
            // package.
            assertEquals("New true false 2023.2.100", tx { find("keys").let { "${it.title} ${it.autoAttach} ${it.readOnly} ${it.minimalApiVersion}" } })
        } finally {
            drop("keys")
        }
    }

    @Test
    fun anExportedPackageLoadsBackAsTheSameScripts() {
        create("roundtrip", "a", "b")
        // The folder sits in the classpath workflows resource directory that the loaders pick up
        // on changed().
        val dir = File(File(javaClass.getResource("/workflows")!!.toURI()), "roundtrip")
        val zip = File.createTempFile("roundtrip", ".zip")
        try {
            tx { find("roundtrip").zipToFile(zip) }
            val files = unzip(zip.readBytes())
            assertEquals(setOf("package.json", "a.js", "b.js"), files.keys)
            assertEquals(files, unzip(Base64.getDecoder().decode(tx { find("roundtrip").toBase64String() })))
            // The package is dropped first so the loaders create it anew from the written files.
            drop("roundtrip")
            dir.mkdirs()
            files.forEach { (name, text) -> File(dir, name).writeText(text) }
            StartTest.context.getBean(ScriptsLoaders::class.java).changed()
            assertEquals("Title {a=exports.a = 1;\n, b=exports.b = 1;\n}", tx { find("roundtrip").let { p -> "${p.title} ${p.rules.toList().associate { it.name!! to it.script }.toSortedMap()}" } })
        } finally {
            // drop runs after the folder is deleted, because the loader may have recreated the
            // package.
            dir.deleteRecursively()
            zip.delete()
            drop("roundtrip")
        }
    }

    @Test
    fun withTheConfiguredControllersThePackageIsAccessible() {
        // With the configured controllers, the logged-in user may update calc.
        assertTrue(tx { find("calc").isAccessible(Operation.UPDATE, XdUser.wrap(loggedInUser)) })
    }

    @Test
    fun theFirstControllerMessageDecides() {
        val holder = StartTest.context.getBean(PackageAccessControllers::class.java)
        val seen = mutableListOf<String>()
        // The first controller records every call and allows it, the second refuses only LINK, and
        // the third refuses everything.
        holder.controllers = listOf(
            PackageAccessController { pkg, creator, op -> seen += "${XdScriptPackage.wrap(pkg).name} ${XdUser.wrap(creator).login} $op"; null },
            PackageAccessController { _, _, op -> if (op == Operation.LINK) "first" else null },
            PackageAccessController { _, _, _ -> "second" })
        try {
            // The first non-null message wins, yet the recording controller still ran before it.
            assertEquals("first", tx { workflows.getAccessMessage(loggedInUser, Operation.LINK, find("calc").entity) })
            assertFalse(tx { find("calc").isAccessible(Operation.UPDATE, XdUser.wrap(loggedInUser)) })
            // Each call receives the package, the creator (root here) and the operation.
            assertEquals(listOf("calc root LINK", "calc root UPDATE"), seen)
            holder.controllers = holder.controllers.take(2)
            // Without the refusing third controller, UPDATE gets no message.
            assertNull(tx { workflows.getAccessMessage(loggedInUser, Operation.UPDATE, find("calc").entity) })
        } finally {
            // Resetting the list keeps the test controllers from affecting other tests.
            holder.controllers = null
        }
    }

    @Test
    fun aNewPackageNeedsTheApplicationApiVersion() {
        create("fresh")
        try {
            // A new package has version 0, the application's API version and is compatible.
            assertEquals("0 $API true", tx { find("fresh").let { "${it.version} ${it.minimalApiVersion} ${it.isCompatible}" } })
        } finally {
            drop("fresh")
        }
    }

    @Test
    fun scriptChangesResetTheApiVersionOfCompatiblePackagesUnlessSetInTheSameTransaction() {
        create("reset", "a")
        try {
            val old = "2023.1.4000"
            tx { find("reset").minimalApiVersion = old }
            // Renaming a script does not touch the minimal API version.
            tx { script("reset", "a").name = "b" }
            assertEquals(old, tx { find("reset").minimalApiVersion })
            // Changing a script's text resets it to the application's version.
            tx { script("reset", "b").script = "exports.b = 2;\n" }
            assertEquals(API, tx { find("reset").minimalApiVersion })
            // Setting the version in the same transaction as the text change keeps the set value.
            tx { find("reset").minimalApiVersion = old; script("reset", "b").script = "exports.b = 3;\n" }
            assertEquals(old, tx { find("reset").minimalApiVersion })
            // Adding a script also resets it.
            tx { find("reset").rules.add(XdScript.new { name = "c"; script = "" }) }
            assertEquals(API, tx { find("reset").minimalApiVersion })
            // A version above the application's makes the package incompatible, and a later script
            // change leaves that version in place.
            tx { find("reset").minimalApiVersion = "2025.1.5001" }
            assertFalse(tx { find("reset").isCompatible })
            tx { script("reset", "b").script = "exports.b = 4;\n" }
            assertEquals("2025.1.5001", tx { find("reset").minimalApiVersion })
        } finally {
            drop("reset")
        }
    }

    @Test
    fun requiresResolveToTheNewestStoredApiPackage() {
        val api = "@jetbrains/youtrack-scripting-api"
        val before = tx { workflows.getApiVersion(find("greet").entity) }
        // getApiVersion resolves to the stored package with the API name and the highest version;
        // removing it restores the earlier answer.
        val newer = tx { XdScriptPackage.new { name = api; version = 10200003 }.entity }
        try {
            assertEquals(10200003, tx { workflows.getApiVersion(find("greet").entity) })
        } finally {
            tx { EntityOperations.remove(newer) }
        }
        assertEquals(before, tx { workflows.getApiVersion(find("greet").entity) })
    }

    @Test
    fun anEditedPredefinedScriptReadsModified() {
        val pkg = "@jetbrains/youtrack-workflow-demo"
        val original = tx { script(pkg, "rule").script!! }
        // Both the script and its package start out flagged as unmodified predefined.
        assertEquals("true true", tx { "${script(pkg, "rule").isPredefinedUnmodified} ${find(pkg).isPredefinedUnmodified}" })
        try {
            tx { script(pkg, "rule").script = original + "// edited\n" }
            assertEquals("false false", tx { "${script(pkg, "rule").isPredefinedUnmodified} ${find(pkg).isPredefinedUnmodified}" })
        } finally {
            tx { script(pkg, "rule").script = original }
        }
    }

    @Test
    fun onlyLoadedScriptsAreNamedPredefinedAndOnlyInPredefinedPackages() {
        create("mine", "a")
        try {
            val names = StartTest.context.getBean(PredefinedScriptNamesHolder::class.java)
            // A loaded script in the demo package has a predefined name; a script in a package
            // created here does not.
            assertEquals("true false", tx { "${names.isPredefinedScriptName(script("@jetbrains/youtrack-workflow-demo", "rule").entity)} ${names.isPredefinedScriptName(script("mine", "a").entity)}" })
            // calc/add was loaded, so its name counts as predefined, yet it is not reported as
            // unmodified predefined.
            assertEquals("true false", tx { "${names.isPredefinedScriptName(script("calc", "add").entity)} ${script("calc", "add").isPredefinedUnmodified}" })
        } finally {
            drop("mine")
        }
    }
}
