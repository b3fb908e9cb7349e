/*
 * Reads and writes a script package's package.json, converting with Jackson between the persistent
 * package entity and the Pkg bean. Marshalling wraps the entity, builds a Pkg from it and writes
 * indented JSON. Unmarshalling parses the JSON into a Pkg and copies the name, title, auto-attach
 * flag and API version back onto the entity. One mapper, shared by both directions, maps only
 * explicitly annotated properties.
 */
package jetbrains.youtrack.scripts.packageJson

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector

import java.io.InputStream
import java.io.OutputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.scripts.persistence.PackageJsonMarshaller
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

class PackageJsonMarshallerImpl : PackageJsonMarshaller {
    override fun marshall(workflow: Entity, output: OutputStream) {
        val pkg = Pkg(XdScriptPackage.wrap(workflow))
        objectMapper.writeValue(output, pkg)
    }

    /**
     * Description, other dependencies and the read-only flag are parsed but not stored. A missing
     * API dependency sets the minimal version to null.
     */
    override fun unmarshall(workflow: Entity, input: InputStream) {
        val pkg = unmarshall(input)
        val persistentPkg = XdScriptPackage.wrap(workflow)
        persistentPkg.name = pkg.name
        persistentPkg.title = pkg.title
        persistentPkg.autoAttach = pkg.youTrackAttributes.autoAttached
        persistentPkg.minimalApiVersion = pkg.youtrackApiVersion
    }

    fun unmarshall(input: InputStream): Pkg {
        return objectMapper.readValue(input, Pkg::class.java)
    }

    /**
     * Unknown keys in a package.json are skipped rather than failing the read.
     */
    val objectMapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME, true)
            .configure(MapperFeature.AUTO_DETECT_FIELDS, false)
            .configure(MapperFeature.AUTO_DETECT_GETTERS, false)
            .configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false)
            .configure(MapperFeature.AUTO_DETECT_SETTERS, false)
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .setAnnotationIntrospector(JacksonAnnotationIntrospector()) // only explicitly annotated properties are mapped
}
