/*
 * Scans classes in "jetbrains" packages for @Api* annotations and turns annotated Kotlin
 * functions, properties and classes into Y* metadata. kotlinMembers builds one Reflections index,
 * groups annotated methods and properties by the entity type name of their receiver, and converts
 * @ApiClass types into YClazz objects with their members. It returns an object that keeps those
 * groups and builds new providers from them on each providers() call. Conversion runs from
 * getYMethod or getYField through toYTypeReference to toYType, and copyPropertiesFrom fills in the
 * shared doc and visibility flags. Receivers must be XdEntity or XdEntityType subclasses, or
 * getEntityTypeObject throws and the bean is not created.
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.persistence.customfields.meta.MethodType
import jetbrains.charisma.persistence.customfields.meta.YCardinality
import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.charisma.persistence.customfields.meta.YEnum
import jetbrains.charisma.persistence.customfields.meta.YEnumElement
import jetbrains.charisma.persistence.customfields.meta.YField
import jetbrains.charisma.persistence.customfields.meta.YMember
import jetbrains.charisma.persistence.customfields.meta.YMethod
import jetbrains.charisma.persistence.customfields.meta.YMethodParameter
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.charisma.persistence.customfields.meta.YType
import jetbrains.charisma.persistence.customfields.meta.YTypeReference
import jetbrains.youtrack.api.workflow.annotations.Access
import jetbrains.youtrack.api.workflow.annotations.ApiClass
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiJsAcceptsJson
import jetbrains.youtrack.api.workflow.annotations.ApiJsDocIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiJsOptional
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMpsType
import jetbrains.youtrack.api.workflow.annotations.ApiPropertiesContainer
import jetbrains.youtrack.api.workflow.annotations.ApiProperty
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.api.workflow.annotations.ApiSince

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaMethod
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.jvm.kotlinFunction

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.query.XdQuery

import mu.KLoggable
import mu.KLogger

import org.reflections.Reflections
import org.reflections.scanners.MethodAnnotationsScanner
import org.reflections.scanners.SubTypesScanner
import org.reflections.scanners.TypeAnnotationsScanner
import org.reflections.util.ClasspathHelper
import org.reflections.util.ConfigurationBuilder
import org.reflections.util.Utils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

private val DOC_MISSING = "TODO documentation missing"

private val DOC_IGNORE = "\$ignore"

/** Spring configuration that describes @Api* annotated Kotlin classes and members as Y* meta data */
@Configuration
class AdditionalMembersProviders {
    companion object : KLoggable {
        override val logger: KLogger = logger()
    }

    /** Scans classpath for @* annotated Kotlin stuff and wraps it in Y* classes */
    @Bean
    fun kotlinMembers(): AdditionalMembersProvidersList {
        logger.info { "Started scanning classpath for @Api* annotations and creating Y-stuff" }
        val reflections = initReflections()

        // An extension function is keyed by its extension receiver and a member function by its
        // declaring class, so both kinds for one entity end up in the same group.
        val methodsPerClass = scanForMarkedMethods(reflections, ApiMethod::class)
            .groupBy {
                val entityTypeName = getInstanceOrExtensionReceiverClass(it).getEntityTypeName()
                logger.trace { "Defined entity type of instance parameter of $it as $entityTypeName" }
                entityTypeName
            }

        // The two results are Sets, so a class with both annotations is scanned once. Only
        // properties declared in the class itself are taken, not inherited ones, and only those
        // that carry @ApiProperty.
        val propertiesPerClass = (reflections.getTypesAnnotatedWith(ApiPropertiesContainer::class.java)
                + reflections.getTypesAnnotatedWith(ApiClass::class.java))
            .flatMap { it.kotlin.declaredMemberProperties }
            .filter { property -> property.annotations.any { it is ApiProperty } }
            .groupBy {
                // Declared member properties have an instance parameter, so the key is the entity
                // type of the declaring class.
                val entityTypeName = it.instanceParameter!!.type.jvmErasure.getEntityTypeName()
                logger.trace { "Defined entity type of instance parameter of $it as $entityTypeName" }
                entityTypeName
            }

        // Passing reflections makes toYType also collect the class's @ApiMethod functions as
        // members. @ApiDoc on the Java class then replaces the description.
        val apiClassesInKt = reflections.getTypesAnnotatedWith(ApiClass::class.java)
            .map {
                (it.kotlin.toYType(reflections) as YClazz).apply {
                    (it).getAnnotation(ApiDoc::class.java)?.let { description = it.value }
                }
            }.toList()
        logger.info { "Done scanning classpath for @Api* annotations and creating Y-stuff" }

        // providers() is evaluated on every call, so each call builds new YField and YMethod
        // objects. Property providers come before method providers, and one type name may appear
        // in both.
        return object: AdditionalMembersProvidersList {

            override fun yClasses() = apiClassesInKt
            override fun providers(): List<AdditionalMembersProvider> =
                propertiesPerClass.map {
                    // One property can yield several YFields, one per access scope, hence flatMap.
                    AdditionalKtPropertiesProvider(it.key, it.value.flatMap { it.getYField() })
                }.plus(
                    methodsPerClass.map {
                        AdditionalKtMethodsProvider(it.key, it.value.map { it.getYMethod() })
                    }
                )
        }

    }

    /**
     * The extension receiver takes precedence, so an extension function declared inside a class is
     * keyed by the type it extends, not by that class.
     */
    private fun getInstanceOrExtensionReceiverClass(receiver: KFunction<*>) =
        (receiver.extensionReceiverParameter ?: receiver.instanceParameter)?.type?.jvmErasure
            ?: throw IllegalArgumentException("$receiver has neither instanceParameter nor extensionReceiverParameter")

    private fun initReflections(): Reflections {
        val scannerConfiguration = ConfigurationBuilder()
        // Only classpath URLs for the "jetbrains" package from this class's loader are scanned,
        // indexing method annotations, type annotations and subtypes.
        return Reflections(
            ClasspathHelper.forPackage("jetbrains", javaClass.classLoader),
            MethodAnnotationsScanner().apply { configuration = scannerConfiguration },
            TypeAnnotationsScanner().apply { configuration = scannerConfiguration },
            SubTypesScanner().apply { configuration = scannerConfiguration }
        )
    }

    private fun scanForMarkedMethods(reflections: Reflections, annotation: KClass<out Annotation>): List<KFunction<*>> =
        // The synthetic "$annotations" methods Kotlin writes for annotated extension properties can't be resolved by
        // Reflections, so for them the getter of the property is taken from the Kotlin package of the declaring class.
        reflections.store.get(MethodAnnotationsScanner::class.java, annotation.java.name).filter { it.contains("\$annotations(") }.map { d ->
            val method = d.substringBefore("\$annotations(")
            // Example: the descriptor "p.FileKt.getFoo$annotations()" gives the class "p.FileKt"
            // and the getter name "getFoo". first throws if no property of that class has a getter
            // with that name.
            Reflection.getOrCreateKotlinPackage(Class.forName(method.substringBeforeLast('.')), "").members.filterIsInstance<KProperty<*>>()
                .first { it.getter.javaMethod?.name == method.substringAfterLast('.') }.getter
        } + Utils.getMethodsFromDescriptors(reflections.store.get(MethodAnnotationsScanner::class.java, annotation.java.name)
            .filterNot { it.contains("\$annotations(") })
            .filterNot { it.declaringClass.getAnnotation(ApiClass::class.java) != null }
            .map {
                // Any annotated method without a Kotlin counterpart aborts the whole scan. Methods
                // of @ApiClass classes were filtered out just above because toYType collects those
                // through getMethods.
                it.kotlinFunction ?: throw IllegalArgumentException(
                    "Invalid method ${it.name}. Only Kotlin functions can be marked as API method"
                )
            }

    private fun KProperty<*>.getYField(): List<YField> {
        val apiProperty = (annotations.find { it is ApiProperty } as ApiProperty?)!!
        // An empty dbName or name in the annotation falls back to the Kotlin property name.
        val dbName = apiProperty.dbName.ifEmpty { this.name }
        val name = apiProperty.name.ifEmpty { this.name }

        logger.debug { "Processing field $this (api name: $name, db name: $dbName)" }
        // Without an explicit plugin access, plugins get the workflow access
        val access = apiProperty.access.map { AccessData(it.scope, it.access) }.let {
            // Example: [WORKFLOW:R] becomes [WORKFLOW:R, PLUGIN:R], which yields two fields.
            if (it.any { it.scope == ApiScope.PLUGIN }) {
                it
            } else {
                // If there is neither a PLUGIN nor a WORKFLOW entry, first throws
                // NoSuchElementException.
                val workflow = it.first { it.scope == ApiScope.WORKFLOW }
                it + AccessData(ApiScope.PLUGIN, workflow.access)
            }
        }

        return access.map {
            // PLUGIN maps to the IMPORT domain and every other scope to WORKFLOW.
            val domain =
                if (it.scope == ApiScope.PLUGIN) AccessControlDomain.IMPORT
                else AccessControlDomain.WORKFLOW
            YField(name, domain.name).apply {
                typeRef = this@getYField.returnType.toYTypeReference(this@getYField)
                // Only Access.R makes the field read-only; any other access value is writable.
                isReadOnly = it.access == Access.R
                copyPropertiesFrom(this@getYField)
                setDbName(dbName)
            }
        }
    }

    private data class AccessData(val scope: ApiScope, val access: Access)

    /**
     * Enum elements always have exactly one value of the enum type.
     */
    private fun KProperty<*>.toYEnumElement(type: YEnum, xdEntityType: XdEntityType<*>) =
        YEnumElement(name, this, xdEntityType).apply {
            description = (annotations.find { it is ApiDoc } as ApiDoc?)?.value
            typeRef = YTypeReference(type.name).apply { cardinality = YCardinality._1 }
            copyPropertiesFrom(this@toYEnumElement)
            isIgnoreInXml = true
        }

    private fun KFunction<*>.getYMethod(): YMethod {
        // a property's getter is named "<get-x>" and carries no annotations: its property has both
        val source: KAnnotatedElement = (this as? KProperty.Getter<*>)?.property ?: this
        val name = (source as? KProperty<*>)?.name ?: this.name
        val annotations = source.annotations
        val apiMethodAnnotation = annotations.find { it is ApiMethod } as ApiMethod?
        val receiverClass = getInstanceOrExtensionReceiverClass(this)
        val insideEntityTypeDeclaration = receiverClass.isSubclassOf(XdEntityType::class)
        val receiverEntityType = if (insideEntityTypeDeclaration) {
            receiverClass.getEntityTypeObject()
        } else null

        // Functions whose receiver is an XdEntityType are type-level: "new" becomes CONSTRUCTOR
        // and everything else STATIC. Any other receiver gives INSTANCE.
        val methodType =
            if (insideEntityTypeDeclaration && name == "new") MethodType.CONSTRUCTOR
            else if (insideEntityTypeDeclaration) MethodType.STATIC
            else MethodType.INSTANCE
        // Example: "new" in the entity type of "Foo" is named "Foo". Otherwise a non-empty
        // @ApiMethod name overrides the Kotlin name.
        val yName = if (methodType == MethodType.CONSTRUCTOR) receiverClass.getEntityTypeName()
        else apiMethodAnnotation?.name?.takeIf { it.isNotEmpty() } ?: name

        logger.debug { "Processing method $this. Defined method type as $methodType" }
        return YMethod(yName, methodType, this, receiverEntityType)
            .apply {
                // Without an @ApiMethod annotation, or without PLUGIN in its scopes, the method is
                // in the WORKFLOW domain.
                domain = (if (ApiScope.PLUGIN in apiMethodAnnotation?.scopes.orEmpty()) AccessControlDomain.IMPORT
                else AccessControlDomain.WORKFLOW).name
                returnTypeRef = this@getYMethod.returnType.toYTypeReference(this@getYMethod)
                returnValueDescription = (annotations.find { it is ApiDocReturns } as ApiDocReturns?)?.value ?: DOC_MISSING
                acceptsJson = annotations.any { it is ApiJsAcceptsJson }
                // valueParameters leaves out the instance and extension receivers, so only real
                // arguments are described.
                parameters = valueParameters.map { it.getYParameter() }
                // Runs from source, so for a getter the description and flags come from its
                // property.
                copyPropertiesFrom(source)
            }
    }

    private fun YMember.copyPropertiesFrom(annotated: KAnnotatedElement) {
        // Priority is the @ApiDoc value, then DOC_IGNORE when @ApiJsDocIgnore is present, then
        // DOC_MISSING.
        description = ((annotated.annotations.find { it is ApiDoc } as ApiDoc?)?.value
            ?: if (annotated.annotations.any { it is ApiJsDocIgnore }) DOC_IGNORE else null)
            ?: DOC_MISSING
        isIgnoreInJs = annotated.annotations.any { it is ApiJsIgnore }
        isIgnoreInXml = annotated.annotations.any { it is ApiMpsIgnore }
        since = (annotated.annotations.find { it is ApiSince } as ApiSince?)?.value
    }

    /**
     * Iterable and XdQuery types become 0..N references to their first type argument; everything
     * else is 0..1. Example: List<String> gives "string" with _0_N, and Long gives "long" with
     * _0_1.
     */
    private fun KType.toYTypeReference(annotated: KAnnotatedElement): YTypeReference {
        val multi = jvmErasure.isSubclassOf(Iterable::class) || jvmErasure.isSubclassOf(XdQuery::class)
        val clazz = if (multi) arguments.first().type!!.jvmErasure else jvmErasure
        logger.trace { "Processing type reference $this. Multi: $multi" }
        // Called without reflections, so referenced entity types carry only their name and no
        // members.
        val yType = clazz.toYType()
        // @ApiMpsType swaps the "long" name for its typeName and throws on any other type.
        val typeName =
            (annotated.annotations.find { it is ApiMpsType } as ApiMpsType?)
                ?.apply {
                    if (yType.name != "long") {
                        throw IllegalArgumentException("Can not correctly process $annotated: @ApiMpsType can annotate only something of type long")
                    }
                }?.value?.typeName
                ?: yType.name
        return YTypeReference(typeName).apply { cardinality = if (multi) YCardinality._0_N else YCardinality._0_1 }
    }

    private fun KClass<*>.toYType(reflections: Reflections? = null): YType {
        logger.trace { "Processing type $this." }

        if (this.isSubclassOf(XdEnumEntity::class)) {
            return YEnum((companionObjectInstance as XdEntityType<*>).entityType).apply {
                logger.debug { "Processing members of enum ${this@toYType} ($this)." }
                if (reflections != null) {
                    // Enum elements are the companion's properties whose type is the enum class
                    // itself. The class's @ApiMethod functions are listed after them.
                    members = companionObject!!.declaredMemberProperties
                        .filter { it.returnType.classifier == this@toYType }
                        .map { it.toYEnumElement(this, companionObjectInstance as XdEntityType<*>) } +
                            this@toYType.getMethods()
                }
            }
        } else if (this.isSubclassOf(XdEntity::class)) {
            return YClazz((companionObjectInstance as XdEntityType<*>).entityType).apply {
                logger.debug { "Processing members of type ${this@toYType} ($this)." }
                if (reflections != null) {
                    members = this@toYType.getMethods()
                }
            }
        }

        // Other classes map by simple name, for example Int to "int", Unit to "void" and
        // InputStream to "blob". Unknown names become a plain YType with that name.
        return when (simpleName) {
            "Unit", "Void" -> YPrimitiveType("void")
            "InputStream" -> YPrimitiveType("blob")
            "Period", "String", "Int", "Long", "Float", "Boolean" -> YPrimitiveType(simpleName!!.toLowerCase())
            else -> YType(simpleName)
        }
    }

    private fun KClass<*>.getMethods(): List<YMethod> =
        declaredMemberFunctions.filter { it.annotations.any { it is ApiMethod } }.map { it.getYMethod() }

    private fun KClass<*>.getEntityTypeName() = getEntityTypeObject().entityType
    /**
     * Entity classes resolve through their companion object and XdEntityType subclasses through
     * their own object instance; anything else throws.
     */
    private fun KClass<*>.getEntityTypeObject() = when {
        isSubclassOf(XdEntity::class) -> companionObjectInstance as XdEntityType<*>
        isSubclassOf(XdEntityType::class) -> objectInstance as XdEntityType<*>
        else -> throw IllegalArgumentException("Can not retrieve entity type of $this")
    }

    private fun KParameter.getYParameter(): YMethodParameter =
        YMethodParameter(name).apply {
            // The @ApiDoc value, or DOC_MISSING when there is none, followed by an @ApiSince
            // suffix. For a one-line value v that suffix is " Available since v.", and without
            // @ApiSince nothing is appended.
            description = ((annotations.find { it is ApiDoc } as ApiDoc?)?.value
                ?: DOC_MISSING) +
                    ((annotations.find { it is ApiSince } as ApiSince?)?.value
                        ?.let { it.prependIndent(" Available since ") + "." } ?: "")
            // @ApiJsOptional marks the parameter as optional.
            isOptional = annotations.any { it is ApiJsOptional }
            typeReference = this@getYParameter.type.toYTypeReference(this@getYParameter)
        }
}
