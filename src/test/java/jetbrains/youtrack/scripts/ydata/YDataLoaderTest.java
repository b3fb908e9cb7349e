/*
 * Checks the loader that describes the workflow data model to scripts: type and project metadata,
 * bundles, and the JavaScript stubs rendered from a template. The class first builds its own data
 * in the store beside the host data file and declares association ends on Issue for its enum
 * fields. Each entity made through entity is recorded in created and each declared end in ends, so
 * that clean can remove both after the tests. Tests that change a shared bean, the current user or
 * system properties restore them in finally blocks.
 */
package jetbrains.youtrack.scripts.ydata;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.charisma.persistence.customfields.meta.MethodType;
import jetbrains.charisma.persistence.customfields.meta.YBundle;
import jetbrains.charisma.persistence.customfields.meta.YBundleCustomField;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YProjects;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.exodus.query.metadata.AssociationEndType;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.youtrack.scripts.model.YTypesHolder;
import jetbrains.youtrack.scripts.start.StartTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class YDataLoaderTest {
  /**
   * Collects each entity made through entity, in creation order, for removal in clean.
   */
  static final List<Entity> created = new ArrayList<Entity>();
  /**
   * Ids of the Issue association ends declared in prototype; these live in ModelMetaData rather
   * than the store, so clean removes them separately.
   */
  static final List<String> ends = new ArrayList<String>();

  /**
   * Beside the data file: projects I7A (Size from bundle Sizes, Estimate) and I7B (Size from Sizes, Color from
   * Colors), all named "I7 ...", a link type, and user i7user who may update I7A only.
   */
  @BeforeClass
  public static void data() {
    StartTest.boot();
    StartTest.read(() -> {
      // All setup runs in one transaction; Sizes is shared by both projects, which the bundle
      // tests rely on.
      Entity sizes = bundle("I7 Sizes", "S", "M");
      Entity colors = bundle("I7 Colors", "Red");
      // Size has no default bundle and takes Sizes from each project; enum[*] makes it
      // many-valued, while enum[1] makes Color single-valued.
      Entity size = prototype("I7 Size", "enum[*]", null);
      Entity color = prototype("I7 Color", "enum[1]", colors);
      // Estimate is an integer field, so I7A attaches it without a bundle.
      Entity estimate = prototype("I7 Estimate", "integer", null);
      Entity a = project("I7A", "Alpha", size, sizes, estimate, null);
      project("I7B", "Beta", size, sizes, color, colors);
      Entity depend = entity("IssueLinkPrototype", "name", "I7 Duplicate", "sourceToTarget", "duplicates", "targetToSource", "is duplicated by");
      // directed is set on its own because entity passes only string values.
      PrimitiveAssociationSemantics.set(depend, "directed", true);
      // The permissions string gives i7user update rights on I7A only, as the forbidden-project
      // test expects.
      entity("User", "login", "i7user", "permissions", "UPDATE_PROJECT@I7A");
      return a;
    });
  }

  @AfterClass
  public static void clean() {
    StartTest.read(() -> {
      // Removal runs inside a transaction; the metadata ends are dropped afterward, outside it.
      created.forEach(EntityOperations::remove);
      return null;
    });
    ends.forEach(id -> ModelMetaData.INSTANCE.declare("Issue").getEnds().remove(id));
  }

  @Test
  public void scriptsReadTypesFieldsAndLinks() {
    // fields lists all I7 prototypes sorted by name, while projectFields keeps I7A's attach order,
    // Size then Estimate.
    assertEquals("issue = copy(1) INSTANCE, copy(0) INSTANCE, summary: string _0_1, numberInProject: long _0_1 read-only\n"
        + "unknown = null\nproject = true\nlinks = I7 Duplicate: duplicates\nfields = I7 Color,I7 Estimate,I7 Size\n"
        + "projectFields = I7 Size,I7 Estimate\n", StartTest.run("run ymeta/show prefix=I7 project=I7A"));
  }

  @Test
  public void projectMetadataHasTheProjectsFieldsAndSharedBundlesSortedByName() {
    YProjects one = StartTest.read(() -> loader().getYProjects("I7B"));
    // Only the requested project is returned; its bundle values print in creation order, S before
    // M.
    assertEquals("Beta: I7 Size I7 Sizes[S, M], I7 Color I7 Colors[Red]", describe(one.getProjects().get(0)));
    // Bundles come back sorted by name, so Colors precedes Sizes even though Sizes was made first.
    assertEquals("I7 Colors, I7 Sizes", bundles(one));
    YProjects all = StartTest.read(() -> loader().getYProjects(null));
    assertTrue(all.getProjects().stream().map(YProject::getName).collect(Collectors.toList()).containsAll(List.of("Alpha", "Beta")));
    // With all projects loaded, the shared Sizes bundle still appears only once.
    assertEquals("I7 Colors, I7 Sizes", bundles(all));
  }

  @Test
  public void jsStubsDescribeClassesCustomFieldsAndLinkTypes() {
    String stubs = stubs(false);
    assertTrue(stubs, stubs.contains("function Issue() {}\nexports.Issue = Issue;\n"));
    // Fragments of the stub text: the Issue class, a read-only long property with cardinality
    // 0..1, the copy method, and the entries generated for the I7 Color field and the I7 Duplicate
    // link type.
    assertTrue(stubs, stubs.contains(" * @type {long}\n * @cardinality 0..1\n * @readonly\n */\nIssue.prototype.numberInProject = null;\n"));
    assertTrue(stubs, stubs.contains(" * @param {Project} [project] Project to create new issue in. Available since 2018.1.40575.\n"
        + " * @returns {Issue} The copy of the original issue.\n */\nIssue.prototype.copy = function (project) {};\n"));
    assertTrue(stubs, stubs.contains("  'I7 Color': {localizedName: '', type: 'Field', cardinality: '0..1', bundle: 'I7 Colors'},\n"));
    assertTrue(stubs, stubs.contains("  'I7 Duplicate': {sourceToTarget: 'duplicates', targetToSource: 'is duplicated by'}"));
  }

  @Test
  public void unknownTypesAndProjectsAndForbiddenProjects() {
    // An unknown type name gives null rather than an error.
    assertNull(StartTest.read(() -> new YTypesHolder(AccessControlDomain.WORKFLOW).getByName("Nope")));
    try {
      StartTest.read(() -> loader().getYProjects("NOPE"));
      fail();
    } catch (RESTNotFoundException e) {
      assertEquals("Project not found.", e.getMessage());
    }
    CurrentUserProvider users = (CurrentUserProvider) StartTest.context.getBean("currentUser");
    try {
      StartTest.read(() -> {
        // The current user is set inside a transaction because UserImpl.findUser reads the store.
        users.set(UserImpl.findUser("i7user"));
        return null;
      });
      // i7user sees only Alpha in the full list, and asking for I7B throws ForbiddenException
      // naming the project's short name.
      assertEquals(List.of("Alpha"), StartTest.read(() -> loader().getYProjects(null)).getProjects().stream().map(YProject::getName).collect(Collectors.toList()));
      StartTest.read(() -> loader().getYProjects("I7B"));
      fail();
    } catch (ForbiddenException e) {
      assertEquals("No rights to access project [I7B]", e.getMessage());
    } finally {
      // Cleared in finally so that later tests run without a current user.
      users.set(null);
    }
  }

  @Test
  public void importOnlyMethodsAppearOnlyInTheImportStubs() {
    // findByImportedId serves as the marker for methods meant for imports only.
    String marker = "Issue.findByImportedId = function (id) {};";
    assertFalse(stubs(false).contains(marker));
    assertTrue(stubs(true).contains(marker));
  }

  @Test
  public void classesAndMembersFlaggedIgnoreInXmlAreDropped() {
    // The YClazz comes from a shared bean, so the flag set here is reset in finally.
    YClazz tag = ((ICustomFieldAccessControl) StartTest.context.getBean("customFieldsAccessControl")).getYClazz("IssueTag", AccessControlDomain.WORKFLOW);
    tag.setIgnoreInXml(true);
    try {
      List<YType> types = StartTest.read(() -> loader().getYProjects("I7A")).getTypes();
      // With the flag set, IssueTag is left out of the loader's types, and Issue loses createCopy.
      assertFalse(types.stream().anyMatch(t -> t.getName().equals("IssueTag")));
      YClazz issue = (YClazz) types.stream().filter(t -> t.getName().equals("Issue")).findFirst().get();
      assertTrue(issue.findMethods("createCopy", MethodType.INSTANCE).isEmpty());
      // Passing the access-control domain explicitly still includes the flagged class.
      assertTrue(StartTest.read(() -> loader().getYProjects("I7A", AccessControlDomain.WORKFLOW)).getTypes().contains(tag));
    } finally {
      tag.setIgnoreInXml(false);
    }
  }

  @Test
  public void inDebugModeTheTemplateComesFromTheSourceTree() throws Exception {
    // A temporary source root holds the template at the path the loader looks under in debug mode.
    File root = Files.createTempDirectory("src").toFile();
    File template = new File(root, "youtrack-workflow/src/main/resources/jetbrains/youtrack/workflow/jsTemplates/wf_entities_module.jst");
    template.getParentFile().mkdirs();
    // The FreeMarker condition prints its text only when linkTypes is defined, so the output shows
    // that the template was rendered with the model.
    Files.write(template.toPath(), "<#if linkTypes??>from the source tree</#if>".getBytes(StandardCharsets.UTF_8));
    System.setProperty("webr.debugMode", "true");
    System.setProperty("jetbrains.youtrack.scriptSourceRoot", root.getPath());
    try {
      // The stubs equal this template's output alone, so the bundled template was not used.
      assertEquals("from the source tree", stubs(false));
    } finally {
      // Both properties are cleared so that later stub tests use the bundled template again.
      System.clearProperty("webr.debugMode");
      System.clearProperty("jetbrains.youtrack.scriptSourceRoot");
    }
  }

  static YDataLoader loader() {
    // Looked up from the shared context on each call.
    return (YDataLoader) StartTest.context.getBean("yDataLoader");
  }

  static String stubs(boolean forImport) {
    return StartTest.read(() -> {
      try {
        // Checked exceptions from the loader are wrapped so that the block fits the Supplier
        // StartTest.read takes.
        return forImport ? loader().getImportJsStubs() : loader().getWorkflowJsStubs();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  static String describe(YProject project) {
    // Bundle fields add their bundle's name and values, for example "I7 Size I7 Sizes[S, M]";
    // other fields show only their name.
    return project.getName() + ": " + project.getFields().stream().map(f -> f.getName()
        + (f instanceof YBundleCustomField ? " " + ((YBundleCustomField) f).getBundle().getName() + ((YBundleCustomField) f).getBundle().getValues() : ""))
        .collect(Collectors.joining(", "));
  }

  static String bundles(YProjects projects) {
    // Only I7 bundles are kept so that bundles of the host data file do not change the expected
    // text.
    return projects.getBundles().stream().map(YBundle::getName).filter(n -> n.startsWith("I7")).collect(Collectors.joining(", "));
  }

  static Entity entity(String type, String... properties) {
    Entity e = TransientEntityStore.getInstance().session().create(type);
    // properties holds name and value pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the last name.
    for (int i = 0; i < properties.length; i += 2) {
      PrimitiveAssociationSemantics.set(e, properties[i], properties[i + 1]);
    }
    // Recorded for removal in clean.
    created.add(e);
    return e;
  }

  static Entity bundle(String name, String... values) {
    Entity bundle = entity("FieldBundle", "name", name);
    for (String value : values) {
      // Each value becomes a Field entity linked as a child of the bundle, in the order given.
      DirectedAssociationSemantics.createToMany(bundle, "children", entity("Field", "name", value));
    }
    return bundle;
  }

  /**
   * A bundle field's values are an association end of issues named by the prototype id.
   */
  static Entity prototype(String name, String fieldType, Entity defaultBundle) {
    Entity prototype = entity("CustomFieldPrototype", "name", name, "fieldType", fieldType);
    if (defaultBundle != null) {
      // Defaults are made only when a default bundle is given, as for I7 Color.
      Entity defaults = entity("BundleCustomFieldDefaults");
      DirectedAssociationSemantics.setToOne(defaults, "bundle", defaultBundle);
      DirectedAssociationSemantics.setToOne(prototype, "defaults", defaults);
    }
    if (fieldType.startsWith("enum")) {
      // enum[*] gives cardinality _0_n and any other enum type gives _0_1; for example, I7 Color,
      // enum[1], gets _0_1, while integer fields declare no end at all.
      AssociationEndCardinality cardinality = fieldType.endsWith("[*]") ? AssociationEndCardinality._0_n : AssociationEndCardinality._0_1;
      ModelMetaData.INSTANCE.declare("Issue").getEnds().put(prototype.toIdString(),
          new AssociationEndMetaData(prototype.toIdString(), "Field", cardinality, AssociationEndType.DirectedAssociationEnd, null));
      // Recorded so that clean removes the end from Issue's metadata.
      ends.add(prototype.toIdString());
    }
    return prototype;
  }

  static Entity project(String shortName, String name, Entity p1, Entity b1, Entity p2, Entity b2) {
    Entity project = entity("Project", "shortName", shortName, "name", name);
    // Each project gets exactly two fields, the first and second prototype, each with its bundle.
    field(project, p1, b1);
    field(project, p2, b2);
    return project;
  }

  static void field(Entity project, Entity prototype, Entity bundle) {
    // A null bundle, as for I7 Estimate, makes a plain ProjectCustomField; a bundle makes a
    // BundleProjectCustomField linked to it.
    Entity field = entity(bundle == null ? "ProjectCustomField" : "BundleProjectCustomField");
    DirectedAssociationSemantics.setToOne(field, "project", project);
    DirectedAssociationSemantics.setToOne(field, "prototype", prototype);
    if (bundle != null) {
      DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
    }
  }
}
