/*
 * Builds the scripting type model for each access-control domain and the project descriptions that
 * scripts see. Spring first injects class descriptions, class access-control settings and member
 * providers through the setters. Then init() turns them, together with the persistence entity
 * metadata, into per-domain YClazz copies held in classesPerDomain. Primitive types live in one
 * shared map. After init the lookup methods read these maps, and loadProject, loadProjectDefaults
 * and createCustomField map stored custom fields and link prototypes onto the resolved types
 * without creating new ones.
 */
package jetbrains.youtrack.scripts.ydata

import java.util.EnumMap
import java.util.TreeMap

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.customfields.accessControl.ClassAccessControl
import jetbrains.charisma.customfields.accessControl.PropertyAccessControl
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleCustomFieldDefaults
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.enumeration.multiEnumFieldType
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.ownedField.multiOwnedFieldType
import jetbrains.charisma.customfields.complex.ownedField.singleOwnedFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistence.customfields.meta.YBundle
import jetbrains.charisma.persistence.customfields.meta.YBundleCustomField
import jetbrains.charisma.persistence.customfields.meta.YCardinality
import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.charisma.persistence.customfields.meta.YEnum
import jetbrains.charisma.persistence.customfields.meta.YEnumElement
import jetbrains.charisma.persistence.customfields.meta.YField
import jetbrains.charisma.persistence.customfields.meta.YJavaType
import jetbrains.charisma.persistence.customfields.meta.YLinkType
import jetbrains.charisma.persistence.customfields.meta.YMember
import jetbrains.charisma.persistence.customfields.meta.YMethod
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.charisma.persistence.customfields.meta.YProject
import jetbrains.charisma.persistence.customfields.meta.YType
import jetbrains.charisma.persistence.customfields.meta.YTypeReference
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("customFieldsAccessControl")
class CustomFieldsAccessControl : ICustomFieldAccessControl {

    /**
     * Replaced as a whole by setClassAccessControl; a class without an entry here gets a fresh
     * ClassAccessControl in resolveClass.
     */
    private val classAccessControl = HashMap<String/* class name */, ClassAccessControl>()
    /**
     * Raw class descriptions that serve as templates; resolveClass builds a separate copy of each
     * for every domain, and a name may occur only once across setYTypes and
     * setMemberProvidersLists.
     */
    private val yClasses = HashMap<String /* class name */, YClazz>()
    /**
     * Assigned at the end of init(); as a lateinit property, reading it earlier (via
     * createCustomField) throws UninitializedPropertyAccessException.
     */
    lateinit var allowedBundleCustomFieldTypes: Set<BundleCustomFieldType<*>>
    /**
     * A TreeMap, so getYTypes lists primitives sorted by type name.
     */
    private val primitiveTypes = TreeMap<String /* type name */, YPrimitiveType>()
    /**
     * Pre-filled with an empty TreeMap per enum constant, so every domain has a map and its
     * classes come out sorted by name.
     */
    private val classesPerDomain = EnumMap<AccessControlDomain, MutableMap<String, YClazz>>(AccessControlDomain::class.java)
            .apply { AccessControlDomain.values().forEach { put(it, TreeMap()) } }

    /**
     * Workflow domain with primitives included.
     */
    fun getYTypes() = getYTypes(AccessControlDomain.WORKFLOW, true)

    /**
     * Public and read by loadProject and loadProjectDefaults to append extra fields and bundles.
     */
    val additionalFieldsProviders = ArrayList<AdditionalFieldsProvider>()
    private val additionalMethodsProviders = ArrayList<AdditionalMethodsProvider>()
    private val additionalPropertiesProviders = ArrayList<AdditionalPropertiesProvider>()

    /**
     * Optional injection; appends instead of replacing, so it combines with anything added
     * elsewhere.
     */
    @Autowired(required = false)
    fun setAdditionalFieldsProviders(providers: List<AdditionalFieldsProvider>) {
        additionalFieldsProviders.addAll(providers)
    }

    /**
     * Appends, so these entries join the methods providers collected by setMemberProvidersLists.
     */
    @Autowired(required = false)
    fun setAdditionalMethodsProviders(providers: List<AdditionalMethodsProvider>) {
        additionalMethodsProviders.addAll(providers)
    }

    @Autowired(required = false)
    fun setAdditionalPropertiesProviders(providers: List<AdditionalPropertiesProvider>) {
        additionalPropertiesProviders.addAll(providers)
    }

    /**
     * An empty list is rejected; for a repeated className the later entry wins.
     */
    @Autowired
    fun setClassAccessControl(acInfos: List<ClassAccessControl>) {
        if (acInfos.isEmpty()) throw IllegalArgumentException("Empty list passed")
        classAccessControl.clear()
        acInfos.forEach {
            classAccessControl[it.className] = it
        }
    }

    /**
     * Only YClazz and YPrimitiveType entries are kept; other YType kinds are ignored. A repeated
     * primitive name silently overwrites, while a repeated class name throws.
     */
    @Autowired
    fun setYTypes(yTypes: List<YType>) {
        if (yTypes.isEmpty()) throw IllegalArgumentException("Empty list passed")
        yTypes.forEach {
            if (it is YClazz) {
                val existing = yClasses.put(it.name, it)
                if (existing != null) throw IllegalStateException(existing.name + " class description already presents among YClasses")
            } else if (it is YPrimitiveType) {
                primitiveTypes.put(it.name, it)
            }
        }
    }

    /**
     * A provider implementing both interfaces lands only in the properties list because the first
     * matching when branch wins; providers of any other kind are dropped.
     */
    @Autowired
    fun setMemberProvidersLists(memberProvidersLists: List<AdditionalMembersProvidersList>) {
        memberProvidersLists.forEach { providersList ->
            providersList.providers().forEach { provider -> when (provider) {
                is AdditionalPropertiesProvider -> additionalPropertiesProviders.add(provider)
                is AdditionalMethodsProvider -> additionalMethodsProviders.add(provider)
                else -> {}
            } }
            // Same duplicate check as setYTypes, so a class name supplied by both setters throws
            // whichever setter runs second.
            providersList.yClasses().forEach{
                val existing = yClasses.put(it.name, it)
                if (existing != null) throw IllegalStateException(existing.name + " class description already presents among YClasses")
            }
        }
    }

    /**
     * Primitives are registered first so later lookups with initIfRequired false find them. Per
     * domain, classes are resolved before extension methods are moved, and both happen before
     * pruning and locking, so the pruning sees the final member lists.
     */
    @PostConstruct
    fun init() {
        YPrimitiveType.getPrimitiveTypes().forEach {
            resolvePrimitiveType(it, true)
        }

        AccessControlDomain.values().forEach {acd ->
            yClasses.values.forEach {
                // resolveClass returns an entry already built through an earlier type reference,
                // so each class is built once per domain.
                resolveClass(it.name, true, acd)
            }
            handleExtensionMethods(classesPerDomain[acd])
            filterRedundant(classesPerDomain[acd])
            classesPerDomain[acd]?.values?.forEach { it.lock() }
        }

        // Only these seven bundle field types make createCustomField produce a YBundleCustomField.
        allowedBundleCustomFieldTypes = setOf(singleEnumFieldType, multiEnumFieldType, singleOwnedFieldType, multiOwnedFieldType, singleStateFieldType, singleVersionFieldType, multiVersionFieldType)
    }

    // Classes holding only extension methods hand them over to the extended classes and are dropped afterwards
    private fun handleExtensionMethods(classes: MutableMap<String, YClazz>?) {
        classes?.let {
            val names = HashSet<String>()
            it.values.forEach { clazz ->
                val methods = clazz.members.filterIsInstance<YMethod>()
                // Skips any class with no method extending a type other than itself; a class
                // without methods is skipped too, since none() is true on an empty list.
                if (methods.none { it.extendedType != null && it.extendedType.typeName != clazz.name }) return@forEach
                // A holder class must consist of extension methods only.
                if (methods.any { it.extendedType == null }) throw IllegalArgumentException("YClazz ${clazz.name} has both ordinary and extension methods")
                // Holders are removed after the loop because removing from the map while iterating
                // its values would make the iterator throw ConcurrentModificationException.
                names.add(clazz.name)
                methods.forEach {method ->
                    val extendedType = method.extendedType!!
                    method.definedIn = clazz
                    // If the extended type is not present in this domain, the method is not
                    // attached anywhere.
                    it[extendedType.typeName]?.let {target -> target.addMember(method) }
                }
            }
            names.forEach { name ->
                it.remove(name)
            }
        }
    }

    /**
     * Primitives come first, then classes. For WORKFLOW the YJavaType primitives are left out;
     * other domains get all primitives.
     */
    override fun getYTypes(acd: AccessControlDomain?, includePrimitives: Boolean): List<YType> {
        val domain = acd ?: AccessControlDomain.WORKFLOW
        val clazzTypes = classesPerDomain[domain] ?: return emptyList()
        // Capacity for the largest result, primitives plus classes.
        val types = ArrayList<YType>(primitiveTypes.size + clazzTypes.size)
        if (includePrimitives) {
            types.addAll((if (domain == AccessControlDomain.WORKFLOW) primitiveTypes.values.filter { it !is YJavaType } else primitiveTypes.values))
        }
        types.addAll(clazzTypes.values)
        return types
    }

    /**
     * Returns null for unknown names and for classes removed by handleExtensionMethods or
     * filterRedundant.
     */
    override fun getYClazz(name: String, acd: AccessControlDomain?): YClazz? {
        return classesPerDomain[acd ?: AccessControlDomain.WORKFLOW]?.get(name)
    }

    override fun getPrimitive(name: String): YPrimitiveType? {
        return primitiveTypes[name]
    }

    /**
     * The name is normalised by getPrimitiveTypeName first. With initIfRequired a missing type is
     * created and registered; without it a missing type throws IllegalStateException.
     */
    private fun resolvePrimitiveType(tName: String?, initIfRequired: Boolean): YPrimitiveType {
        val typeName = YPrimitiveType.getPrimitiveTypeName(tName)
        val primitiveType = primitiveTypes[typeName]
        if (primitiveType == null && initIfRequired) {
            val pt = YPrimitiveType(typeName)
            primitiveTypes.put(typeName, pt)
            return pt
        } else {
            return primitiveType ?: throw IllegalStateException("Type ${typeName} wasn't load on startup")
        }
    }

    /**
     * Builds the domain copy of a class from its description, its access-control properties,
     * property providers and entity metadata, then resolves method types and the supertype
     * recursively.
     */
    fun resolveClass(typeName: String, initIfRequired: Boolean, acd: AccessControlDomain): YClazz {
        val clazzTypes = classesPerDomain[acd] ?: HashMap()
        val type = clazzTypes[typeName]
        if (type == null && initIfRequired) {
            val members: MutableList<YMember>
            val typeType: YClazz
            val initial = yClasses[typeName]
            // A name known only from entity metadata or a type reference gets an empty class.
            if (initial == null) {
                members = ArrayList<YMember>()
                typeType = YClazz(typeName)
            } else {
                val classMethods = initial.members.filterIsInstance<YMethod>()
                val extensionMethods = additionalMethodsProviders
                        .filter { it.typeName == typeName }
                        .flatMap { it.methods }
                // Methods come from the description and from AdditionalMethodsProviders for this
                // type name, are filtered to the domain, and are copied with the domain name.
                val methods = filterByDomain(classMethods + extensionMethods, acd).map { YMethod(it, acd.name) }
                members = methods.toMutableList()
                // Keeps the enum kind of the template and copies its flags and description.
                val nClazz = when (initial) {
                    is YEnum -> YEnum(initial.name)
                    else -> YClazz(initial.name)
                }
                nClazz.description = initial.description
                nClazz.isIgnoreInJs = initial.isIgnoreInJs
                nClazz.isIgnoreInXml = initial.isIgnoreInXml
                nClazz.since = initial.since
                typeType = nClazz
            }
            // Registered before fields and supertype are resolved, so a reference back to this
            // class finds this entry instead of recursing without end.
            clazzTypes.put(typeName, typeType)
            typeType.members = members
            // prepareFields also resolves each field's type, which may build further classes.
            initial?.let { members.addAll(prepareFields(filterByDomain(it.members.filterIsInstance<YField>(), acd), acd)) }
            val classAccessInfo = classAccessControl[typeName] ?: ClassAccessControl(typeName)
            // The access-control description replaces the template's only when it is non-empty.
            if (classAccessInfo.description.isNullOrEmpty().not()) {
                typeType.description = classAccessInfo.description
            }
            // May be null for a class that is not a persistent entity; the property helpers then
            // return null and no superclass is set.
            val emd = DnqUtils.getModelMetaData().getEntityMetaData(typeName)

            classAccessInfo.propertiesAccessControl
                    .filter { it.domain == acd }
                    .forEach { prop ->
                val f = createSimplePropertyField(prop, emd) ?: (createAssociationField(prop, emd, acd) ?: return@forEach)
                members.add(f)
            }
            additionalPropertiesProviders.forEach { propertyProvider ->
                if (propertyProvider.typeName == typeName) {
                    // Provider properties are matched by type name and by comparing their domain
                    // string with the enum name.
                    val props = propertyProvider.properties.filter { it.domain == acd.name }
                    members.addAll(prepareFields(props, acd))
                }
            }

            // Method types are resolved only after all members are added; fields were already
            // resolved while being built.
            typeType.members.filterIsInstance<YMethod>().forEach { m -> resolveMethodTypes(m, acd) }
            // The superclass is the same domain's copy of the entity supertype, built on demand.
            emd?.superType?.let { st -> typeType.superClass = resolveClass(st, true, acd) }

            return typeType
        } else {
            // Without initIfRequired an unknown class throws IllegalStateException.
            return type ?: throw IllegalStateException("Class ${typeName} wasn't load on startup")
        }
    }

    // IMPORT additionally sees the members of the WORKFLOW domain
    private fun <T: YMember> filterByDomain(items: Iterable<T>, domain: AccessControlDomain): List<T> {
        // For IMPORT, members marked IMPORT or WORKFLOW pass; for WORKFLOW only WORKFLOW passes. A
        // domain string that names no enum constant makes valueOf throw IllegalArgumentException.
        return items.filter {
            AccessControlDomain.valueOf(it.domain) == domain ||
            domain == AccessControlDomain.IMPORT && AccessControlDomain.valueOf(it.domain) == AccessControlDomain.WORKFLOW
        }
    }

    private fun prepareFields(props: List<YField>, acd: AccessControlDomain): List<YField> {
        // distinct() drops equal duplicates; the type reference is resolved on the source field
        // before it is copied with the domain name.
        return props.distinct().map {
            resolveTypeReference(it.typeRef, acd)
            if (it is YEnumElement)
                YEnumElement(it, acd.name)
            else
                YField(it, acd.name)
        }
    }

    /**
     * Walks the entity and its supertypes until a simple property with this name is found; returns
     * null if the chain ends first.
     */
    private fun createSimplePropertyField(propAccessInfo: PropertyAccessControl, emd: EntityMetaData?): YField? {
        val fieldName = propAccessInfo.name
        var currentEmd = emd
        var pmd: SimplePropertyMetaDataImpl?
        while (true) {
            pmd = currentEmd?.getPropertyMetaData(fieldName) as? SimplePropertyMetaDataImpl
            if (pmd != null) break
            currentEmd = currentEmd?.superType?.let { DnqUtils.getModelMetaData().getEntityMetaData(it) }
            if (currentEmd == null) return null
        }
        val field = YField(fieldName, propAccessInfo.domain.name, propAccessInfo.description, propAccessInfo.ignoreInJs, propAccessInfo.ignoreInXml)
        field.since = propAccessInfo.since
        val readOnly = propAccessInfo.readOnly
        // The required flag is read from the requiredProperties of the starting metadata, even
        // when the property was found on a supertype.
        return initSimplePropertyField(field, readOnly, emd!!.requiredProperties.contains(fieldName), pmd!!.primitiveTypeName, true)
    }

    /**
     * Required gives cardinality _1, otherwise _0_1. createCustomField passes false for
     * initTypeIfRequired, so the type must already be registered.
     */
    fun initSimplePropertyField(field: YField, readOnly: Boolean, required: Boolean, typeName: String?, initTypeIfRequired: Boolean): YField {
        val type = resolvePrimitiveType(typeName, initTypeIfRequired)
        val cardinality = if (required) YCardinality._1 else YCardinality._0_1
        field.typeRef = YTypeReference(type, cardinality)
        field.readOnly = readOnly
        return field
    }

    /**
     * Same supertype walk as createSimplePropertyField, but for association ends.
     */
    private fun createAssociationField(propAccessInfo: PropertyAccessControl, emd: EntityMetaData?, acd: AccessControlDomain): YField? {
        val fieldName = propAccessInfo.name
        var currentEmd = emd
        while (true) {
            val aemd = currentEmd?.getAssociationEndMetaData(fieldName)
            if (aemd != null) {
                val field = YField(fieldName, propAccessInfo.domain.name, propAccessInfo.description, propAccessInfo.ignoreInJs, propAccessInfo.ignoreInXml)
                field.since = propAccessInfo.since
                return initAssociationField(field, aemd, propAccessInfo.readOnly, true, acd)
            }
            currentEmd = currentEmd?.superType?.let { DnqUtils.getModelMetaData().getEntityMetaData(it) }
            if (currentEmd == null) return null
        }
    }

    /**
     * The field's type is the opposite entity resolved as a class of this domain; the cardinality
     * is looked up in YCardinality.CONSTS by the association's cardinality name.
     */
    private fun initAssociationField(field: YField, aemd: AssociationEndMetaData, readOnly: Boolean, initTypeIfRequired: Boolean, acd: AccessControlDomain): YField {
        val type = aemd.oppositeEntityMetaData.type
        val yClazz = resolveClass(type, initTypeIfRequired, acd)
        field.typeRef = YTypeReference(yClazz, YCardinality.CONSTS.get(aemd.cardinality.name))
        field.readOnly = readOnly
        return field
    }

    private fun resolveMethodTypes(method: YMethod, acd: AccessControlDomain) {
        resolveTypeReference(method.returnTypeRef, acd)
        for (methodParameter in method.parameters) {
            resolveTypeReference(methodParameter.typeReference, acd)
        }
    }

    /**
     * A reference that already has a type is left as is. A name is looked up among primitives
     * first, otherwise it is resolved as a class and created if needed.
     */
    private fun resolveTypeReference(typeReference: YTypeReference, acd: AccessControlDomain) {
        if (typeReference.type != null) {
            return
        }
        val tName = typeReference.typeName
        val type: YType = tName?.let { primitiveTypes[it] } ?: resolveClass(tName, true, acd)
        typeReference.type = type
    }

    /**
     * Converts the entity to XdProject and delegates.
     */
    override fun loadProject(project: Entity, bundles: MutableMap<String, YBundle>): YProject {
        return this.loadProject(project.toXd<XdProject>(), bundles)
    }

    /**
     * The caller's bundles map is filled as a side effect; provider bundles overwrite entries with
     * the same name.
     */
    fun loadProject(project: XdProject, bundles: MutableMap<String, YBundle>): YProject {
        val customFields = ArrayList<YCustomField>(project.fields.size)
        for (customField in project.fields.asIterable()) {
            // Only bundle-backed project fields have a bundle; for others fieldBundle stays null.
            val field = customField as? XdBundleProjectCustomField
            val fieldBundle = field?.bundle
            customFields.add(createCustomField(customField.prototype, fieldBundle, bundles, AccessControlDomain.WORKFLOW))
        }
        additionalFieldsProviders.forEach { provider ->
            customFields.addAll(provider.getAdditionalCustomFields(project.entity))
            val additionalBundles = provider.getAdditionalBundles(project.entity)
            additionalBundles.entries.forEach {
                bundles.put(it.key, it.value)
            }
        }
        return YProject(project.name, customFields, loadLinks())
    }

    /**
     * Builds a nameless project from all field prototypes, sorted by prototype name, using each
     * prototype's default bundle.
     */
    override fun loadProjectDefaults(bundles: MutableMap<String, YBundle>): YProject {
        val customFields = ArrayList<YCustomField>()
        for (customFieldPrototype in XdCustomFieldPrototype.all().sortedBy(XdCustomFieldPrototype::name).asIterable()) {
            val defaults = customFieldPrototype.defaults as? XdBundleCustomFieldDefaults
            val fieldBundle = defaults?.bundle
            val customField = createCustomField(customFieldPrototype, fieldBundle, bundles, AccessControlDomain.WORKFLOW)
            customFields.add(customField)
        }
        additionalFieldsProviders.forEach { provider ->
            customFields.addAll(provider.getAdditionalDefaultCustomFields())
            val additionalBundles = provider.getAdditionalDefaultBundles()
            additionalBundles.entries.forEach {
                bundles.put(it.key, it.value)
            }
        }
        return YProject(null, customFields, loadLinks())
    }

    /**
     * For undirected link types both reverse names are null, so only the source-to-target names
     * are set.
     */
    fun loadLinks(): List<YLinkType> {
        return XdIssueLinkPrototype.all().asIterable().map {
            YLinkType(
                    it.name,
                    it.sourceToTarget,
                    if (it.directed) it.targetToSource else null,
                    it.localizedSourceToTarget,
                    if (it.directed) it.localizedTargetToSource else null
            )
        }
    }

    /**
     * Plain custom fields get their primitive type by the field type's name. All others get the
     * class at the issue association end named by the prototype id. Neither path creates types, so
     * an unregistered type throws IllegalStateException.
     */
    fun createCustomField(fieldPrototype: XdCustomFieldPrototype, fieldBundle: XdFieldBundle<*>?, bundles: MutableMap<String, YBundle>?, acd: AccessControlDomain): YCustomField {
        val fieldType = fieldPrototype.type

        val bundleTypeName: String? = getBundleTypeName(fieldType)

        val customField: YCustomField
        // A bundle field is made only for an allowed bundle type that either has a bundle or is
        // built without a bundles map.
        if (bundleTypeName != null && (fieldBundle != null || bundles == null)) {
            customField = YBundleCustomField(
                    fieldPrototype.name,
                    fieldPrototype.localizedName,
                    resolveBundle(fieldBundle, bundles, bundleTypeName),
                    acd.name,
                    fieldPrototype.entityId.toString())
        } else {
            customField = YCustomField(
                    fieldPrototype.name,
                    fieldPrototype.localizedName,
                    acd.name,
                    fieldPrototype.entityId.toString())

        }
        // The cast relies on both YCustomField and YBundleCustomField being YFields.
        val field = customField as YField
        if (fieldType is SimpleCustomFieldType<*>) {
            initSimplePropertyField(field, false, false, fieldType.name, false)
        } else {
            val entityMetaData = DnqUtils.getModelMetaData().getEntityMetaData(XdIssue.entityType)
            val aemd = entityMetaData!!.getAssociationEndMetaData(fieldPrototype.id)
            initAssociationField(field, aemd, false, false, acd)
        }
        return customField
    }

    /**
     * The bundle name is the map key; a newly built bundle is stored so later fields using the
     * same bundle reuse it.
     */
    private fun resolveBundle(fieldBundle: XdFieldBundle<*>?, bundles: MutableMap<String, YBundle>?, typeName: String): YBundle {
        val bundleName = fieldBundle?.name ?: ""
        var bundle: YBundle? = bundles?.get(bundleName)
        if (bundle == null) {
            // The path segment is "bundle" for enum and the type name plus "Bundle" otherwise, for
            // example "version" becomes "versionBundle".
            val bundlePath = if (typeName == "enum") "bundle" else typeName + "Bundle"
            bundle = YBundle(bundleName, "/admin/customfield/$bundlePath/")
            // Values are the names of the bundle's children, null when there is no bundle.
            bundle.values = fieldBundle?.children?.asIterable()?.map { it.name }
            bundles?.put(bundleName, bundle)
        }
        return bundle
    }

    /**
     * Returns the part of the type name before "[", for example "x[1]" gives "x"; a name without
     * "[" makes substring(0, -1) throw.
     */
    private fun getBundleTypeName(fieldType: CustomFieldType<*, *>): String? {
        var typeName: String? = null
        val bundleCustomFieldType = fieldType as? BundleCustomFieldType<*>
        if (bundleCustomFieldType != null && allowedBundleCustomFieldTypes.contains(bundleCustomFieldType)) {
            typeName = bundleCustomFieldType.name
            typeName = typeName.substring(0, typeName.indexOf("["))
        }
        return typeName
    }

    /**
     * Removes classes with no members that no other class refers to, keeps those whose
     * superclasses have members, then clears superclass links to removed classes.
     */
    private fun filterRedundant(yClasses: MutableMap<String, YClazz>?) {
        if (yClasses == null) return

        val toBeRemoved = HashSet<String>()
        val usedAsTypeRefs = HashSet<String>()
        yClasses.values.forEach { clazz ->
            val name = clazz.name
            // Only classes with no members are queued; one already used by an earlier class is
            // kept, and one used by a later class is taken out again below. Example: A is empty
            // and is seen before B, which has a field of type A; A is queued, then B's pass
            // removes it from the queue.
            if (clazz.members.isEmpty()) {
                if (!usedAsTypeRefs.contains(name)) {
                    toBeRemoved.add(name)
                    return@forEach
                }
            }
            val usedTypeNames = ArrayList<String>()
            clazz.members.forEach { member ->
                val collection = when(member) {
                    is YField -> setOf(member.type.name)
                    is YMethod -> {
                        (member.parameters.map{ it.typeReference.type.name } +
                            member.returnTypeRef.type.name)
                    }
                    else -> throw IllegalArgumentException("Unsupported descendant of YMethod: $member")
                }
                usedTypeNames.addAll(collection)
            }
            usedAsTypeRefs.addAll(usedTypeNames)
            // Pulls classes referenced by this class's fields, parameters or return types out of
            // the removal set.
            toBeRemoved.removeAll(usedTypeNames)
        }
        yClasses.values.forEach { clazz ->
            if (toBeRemoved.contains(clazz.name)) {
                // do not delete class with a superClass having some members
                if (clazz.superClazzes.any { it.members.isNotEmpty() }) {
                    // A class whose superclasses have members stays even when empty and
                    // unreferenced.
                    toBeRemoved.remove(clazz.name)
                }
            }
        }
        toBeRemoved.forEach {
            yClasses.remove(it)
        }
        // nullify superClasses which were eliminated as redundant above.
        yClasses.values.forEach{
            if (it.superClass?.let { toBeRemoved.contains(it.name) } == true) {
                it.superClass = null
            }
        }
    }
}
