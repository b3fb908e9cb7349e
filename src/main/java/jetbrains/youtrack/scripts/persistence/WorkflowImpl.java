package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.scripts.loader.ScriptFilesLoader;

import org.apache.commons.codec.binary.Base64;

/**
 * The legacy persistent class of script packages (entity type "Workflow").
 */
public class WorkflowImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Workflow";

  /**
   * The package of the import scripting API, whose scripts are never rewritten.
   */
  public static final String IMPORT_PACKAGE = "@jetbrains/youtrack-scripting-api-import";

  private static final String API_PACKAGE = "@jetbrains/youtrack-scripting-api";

  public WorkflowImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, int version, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "version", version, Integer.class);
    return entity;
  }

  public static Entity constructor(String name) {
    return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, 0, __ENTITY_TYPE__);
  }

  /**
   * Finds the package whose key properties (name, then version) match, or creates it.
   */
  public static Entity findOrCreate(String name, int version, String[] keyProps) {
    Entity found = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new And(new PropertyEqual(keyProps[0], name), new PropertyEqual(keyProps[1], version))));
    if (found != null) {
      return found;
    }
    return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, version, __ENTITY_TYPE__);
  }

  /**
   * The version of the scripting API package that the workflow's requires resolve to: the newest one stored.
   */
  public int getApiVersion(Entity workflow) {
    int apiVersion = 0;
    for (Entity api : QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", API_PACKAGE))) {
      apiVersion = Math.max(apiVersion, PrimitiveAssociationSemantics.get(api, "version", Integer.class, 0));
    }
    return apiVersion;
  }

  /**
   * Old packages are marked not converted; their script names use the "->" form.
   */
  public boolean isMpsPackage(Entity workflow) {
    return Boolean.FALSE.equals(PrimitiveAssociationSemantics.get(workflow, "converted", null));
  }

  public boolean isPredefinedUnmodified(Entity workflow) {
    String name = PrimitiveAssociationSemantics.get(workflow, "name", String.class, null);
    if (name == null || !name.startsWith("@jetbrains/youtrack-workflow-")) {
      return false;
    }
    ScriptImpl scripts = (ScriptImpl) DnqUtils.getPersistentClassInstance(null, "Script");
    for (Entity script : AssociationSemantics.getToMany(workflow, "rules")) {
      if (!scripts.isPredefinedUnmodified(script)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The first message of the package access controllers, or null when all allow the operation.
   */
  public String getAccessMessage(Entity user, Operation op, Entity workflow) {
    List<PackageAccessController> controllers = ((PackageAccessControllers) ServiceLocator.getBean("packageAccessControllers")).getControllers();
    if (controllers != null) {
      for (PackageAccessController controller : controllers) {
        String message = controller.getAccessMessage(workflow, user, op);
        if (message != null) {
          return message;
        }
      }
    }
    return null;
  }

  public String toBase64String(Entity workflow) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    write(bytes, workflow);
    return Base64.encodeBase64String(bytes.toByteArray());
  }

  public void zip(File file, Entity workflow) {
    try (OutputStream os = new FileOutputStream(file)) {
      write(os, workflow);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes the package as the loaders read it: its package.json and one .js file per script.
   */
  private void write(OutputStream os, Entity workflow) {
    try (ZipOutputStream zip = new ZipOutputStream(os)) {
      // The marshaller closes the stream it writes to, so package.json is written through a buffer.
      ByteArrayOutputStream packageJson = new ByteArrayOutputStream();
      ((PackageJsonMarshaller) ServiceLocator.getBean("workflowPackageJsonMarshaller")).marshall(workflow, packageJson);
      zip.putNextEntry(new ZipEntry("package.json"));
      zip.write(packageJson.toByteArray());
      for (Entity script : AssociationSemantics.getToMany(workflow, "rules")) {
        zip.putNextEntry(new ZipEntry(ScriptFilesLoader.encodeFileName(PrimitiveAssociationSemantics.get(script, "name", String.class, null)) + ".js"));
        String text = PrimitiveAssociationSemantics.getBlobAsString(script, "script");
        zip.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
