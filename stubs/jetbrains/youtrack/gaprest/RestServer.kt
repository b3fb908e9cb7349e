// Stand-in for the host REST framework's server: serves every @Path root resource of the class path over HTTP with Jersey.
package jetbrains.youtrack.gaprest

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.globalSettings.InMemorySequenceResource
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.metadata.ReadOnlyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.mappers.LocalizedBadRequestExceptionMapper
import jetbrains.youtrack.gaprest.mappers.WebApplicationExceptionMapper
import kotlinx.dnq.XdModel
import mu.KotlinLogging
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory
import org.glassfish.jersey.process.Inflector
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.glassfish.jersey.server.model.Resource
import org.springframework.context.ApplicationEvent
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.context.event.ContextClosedEvent
import org.springframework.core.type.filter.AnnotationTypeFilter
import org.springframework.core.type.filter.AssignableTypeFilter
import org.springframework.core.type.filter.TypeFilter
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.net.URI
import java.util.Base64
import java.util.concurrent.ExecutorService
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

object RestServer {
    const val BASE_PATH = "/api/"
    private val log = KotlinLogging.logger {}
    private val framework = XdDatabaseEntity::class.memberProperties.map { it.name }

    /** Serves on localhost:port (0: a free one) until the context closes; the context's @Provider beans map exceptions. */
    @JvmStatic
    fun start(context: ConfigurableApplicationContext, port: Int) {
        val config = ResourceConfig().property(ServerProperties.WADL_FEATURE_DISABLE, true).register(JacksonFeature::class.java)
            .register(LocalizedBadRequestExceptionMapper()).register(WebApplicationExceptionMapper())
        context.getBeansWithAnnotation(Provider::class.java).values.forEach { config.register(it) }
        classes("jetbrains", AnnotationTypeFilter(Path::class.java)).forEach { config.registerResources(resource(it)) }
        val server = JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:$port$BASE_PATH"), config)
        context.beanFactory.registerSingleton("restServer", server)
        context.addApplicationListener(ApplicationListener<ApplicationEvent> { if (it is ContextClosedEvent) {
            server.stop(0)
            // the pool's threads are no daemons and would keep the process up for their idle time
            (server.executor as? ExecutorService)?.shutdown()
        } })
        log.info("REST resources at http://localhost:${server.address.port}$BASE_PATH")
    }

    private fun classes(pkg: String, filter: TypeFilter) = ClassPathScanningCandidateComponentProvider(false)
        .apply { addIncludeFilter(filter) }.findCandidateComponents(pkg).map { Class.forName(it.beanClassName) }

    // entity type -> REST entity class, for the typed REST entities beside the resource
    private fun mapping(pkg: String) = classes(pkg, AssignableTypeFilter(XdDatabaseEntity::class.java)).associate {
        XdModel.xdTypeOf((it.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>)!!.entityType to it.name
    }

    private fun resource(cls: Class<*>): Resource {
        val constructor = cls.constructors.single()
        val root = (if (constructor.parameterCount == 1) constructor.newInstance(mapping(cls.packageName)) else constructor.newInstance())
            as XodusRootEntitySequenceResource
        val builder = Resource.builder(cls.getAnnotation(Path::class.java).value)
        builder.addMethod("GET").handledBy(handler {
            call(root, "assertAccess")
            root.getAll().filter { allowed(it, "canAccess") }.map(::json).toList()
        })
        val one = builder.addChildResource("{id}")
        one.addMethod("GET").handledBy(handler { json(find(root, it, "assertAccess", "canAccess")) })
        one.addMethod("POST").handledBy(handler { request ->
            val target = find(root, request, "assertUpdateAccess", "canUpdate")
            val body = try {
                ObjectMapper().readValue(request.entityStream, Map::class.java)
            } catch (e: IOException) {
                throw BadRequestException(e.message)
            }
            val incoming = target.javaClass.getDeclaredConstructor().newInstance()
            incoming.entity = target.entity
            body.forEach { (k, v) -> incoming.given[k as String] = v }
            target.updateFrom(incoming)
            transientEntityStore.session().flush()
            json(target)
        })
        builder.addChildResource("{id}/{property}").addMethod("GET").handledBy(handler { request ->
            val parent = find(root, request, "assertAccess", "canAccess")
            val name = request.uriInfo.pathParameters.getFirst("property")
            @Suppress("UNCHECKED_CAST")
            val property = parent::class.memberProperties.firstOrNull { it.name == name } as KProperty1<Any, Any?>?
            val delegate = property?.let { subResource(parent, it) } ?: throw NotFoundException("No sub-resource $name")
            @Suppress("UNCHECKED_CAST")
            val sub = (delegate.factory as ReadOnlyResourceFactory<Any, Any?>).getSubResourceForEntity(parent, property, null) as InMemorySequenceResource
            val query = request.uriInfo.queryParameters.getFirst("query")
            (if (query == null) sub.getAll() else sub.filterAll(query)).map(::json).toList()
        })
        return builder.build()
    }

    // one store transaction as the request's user
    private fun handler(block: (ContainerRequestContext) -> Any) = object : Inflector<ContainerRequestContext, Response> {
        override fun apply(request: ContainerRequestContext): Response = transientEntityStore.transactional(false, null, false) {
            currentUser.set(user(request))
            try {
                Response.ok(block(request), MediaType.APPLICATION_JSON_TYPE).build()
            } finally {
                currentUser.set(null)
            }
        }
    }

    // the login of the Basic authorization (the password is not checked), else root
    private fun user(request: ContainerRequestContext): Entity? {
        val authorization = request.getHeaderString(HttpHeaders.AUTHORIZATION)?.takeIf { it.startsWith("Basic ") }
            ?: return UserImpl.findUser("root")
        val login = String(Base64.getDecoder().decode(authorization.substring(6))).substringBefore(':')
        return UserImpl.findUser(login) ?: throw NotAuthorizedException("Unknown user $login", "Basic")
    }

    private fun find(root: XodusRootEntitySequenceResource, request: ContainerRequestContext, assert: String, check: String): DatabaseEntity {
        call(root, assert)
        val id = request.uriInfo.pathParameters.getFirst("id")
        val entity = root.getAll().firstOrNull { it.entity.id.toString() == id } ?: throw NotFoundException("No entity $id")
        return if (allowed(entity, check)) entity else throw ForbiddenException()
    }

    private fun allowed(entity: Any, check: String) = entity !is Secured || call(entity, check) != false

    // members the framework finds by name
    private fun call(target: Any, name: String): Any? = unwrap {
        target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }?.invoke(target)
    }

    private fun unwrap(block: () -> Any?): Any? = try {
        block()
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    private fun subResource(entity: Any, property: KProperty1<Any, *>) =
        property.apply { isAccessible = true }.getDelegate(entity) as? ReadOnlyDelegate<*, *>

    // the id and the public declared properties, sub-resources left to their own path
    @Suppress("UNCHECKED_CAST")
    private fun json(entity: jetbrains.gap.resource.Entity): Map<String, Any?> {
        val json = LinkedHashMap<String, Any?>()
        if (entity is DatabaseEntity) json["id"] = entity.entity.id.toString()
        for (property in entity::class.memberProperties as Collection<KProperty1<Any, *>>) {
            if (property.visibility == KVisibility.PUBLIC && property.name !in framework && subResource(entity, property) == null) {
                json[property.name] = unwrap { property.get(entity) }
            }
        }
        return json
    }
}
