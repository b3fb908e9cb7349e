/*
 * Persistent-class behaviour for Script entities. It creates them, optionally with a name, and
 * hands before-flush work to a separate bean. It derives a script's full name and module loader
 * from its linked workflow, and checks whether a package script still matches its original hash.
 * In debug mode it reloads scripts from their files. It also finds a script by full name and
 * extracts messages from thrown JavaScript values.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ApplicationManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;

public class ScriptImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Script";

  protected static Log log = LogFactory.getLog(ScriptImpl.class);

  public ScriptImpl() {
  }

  /**
   * Registers this instance as the persistent class for Script entities. The static constructor
   * methods fetch it through the same lookup, so registration must happen before they are called.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  protected Entity _constructor(String name, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // The flush work itself lives in the bean registered as scriptBeforeFlushListener, and it runs
    // after the base class trigger.
    BeforeScriptFlush beanInstance = (BeforeScriptFlush) ServiceLocator.getBean("scriptBeforeFlushListener");
    beanInstance.beforeFlush(entity);

  }

  /**
   * Builds a module loader with an empty root URI, using the API version of the script's linked
   * workflow.
   */
  protected ScriptSourceProvider getScriptSourceProvider(final Entity entity) throws URISyntaxException {
    return new ScriptSourceProvider(
      new URI(""),
      ((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "workflow"), "Workflow")).getApiVersion(
        AssociationSemantics.<Entity>getToOne(entity, "workflow")
      )
    );
  }

  /**
   * The old "->" form is used when the linked workflow reports isMpsPackage, and the "/" form
   * otherwise.
   */
  public ScriptFullName getFullName(final Entity entity) {
    return new ScriptFullName(
      entity,
      !((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "workflow"), "Workflow")).isMpsPackage(
        AssociationSemantics.<Entity>getToOne(entity, "workflow")
      )
    );
  }

  /**
   * True only when the workflow name is present and starts with the fixed prefix, and the hash of
   * the current script text equals the stored originalHash. A missing originalHash never equals a
   * computed hash, and editing the text changes its hash.
   */
  public boolean isPredefinedUnmodified(final Entity script) {
    final Entity pkg = AssociationSemantics.<Entity>getToOne(script, "workflow");
    final String packageName = PrimitiveAssociationSemantics.get(pkg, "name", String.class, null);
    if (packageName == null) {
      return false;
    }
    return packageName.startsWith("@jetbrains/youtrack-workflow-") &&
      hashMatches(calculateScriptHash(PrimitiveAssociationSemantics.getBlobAsString(script, "script")), PrimitiveAssociationSemantics.get(script, "originalHash", String.class, null));
  }

  public static Entity constructor() {
    return ((ScriptImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return ((ScriptImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Runs only in debug mode, in one transaction, and refreshes each Script that has a filePath
   * from that file. The file is read as UTF-8 with carriage returns removed, written only when it
   * differs from the stored text, and flushed per script. A failure is logged, and the loop moves
   * on to the next script.
   */
  public static void replaceFromFiles() {
    if (ApplicationManager.isDebugMode()) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Sequence.<Entity>fromIterable(QueryOperations.<Entity>query(null, "Script", new UnaryNot(
            new PropertyEqual("filePath", (Comparable) null)
          ))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
              try {
                String fileContent = new String(Files.readAllBytes(Paths.get(PrimitiveAssociationSemantics.get(it, "filePath", String.class, null))), "UTF-8").replace("\r", "");
                if (contentDiffers(fileContent, PrimitiveAssociationSemantics.getBlobAsString(it, "script"))) {
                  PrimitiveAssociationSemantics.setBlobWithFixedNewlines(it, "script", fileContent);
                  if (log.isInfoEnabled()) {
                    log.info("Script " + PrimitiveAssociationSemantics.get(it, "name", String.class, null) + " reloaded from file " + PrimitiveAssociationSemantics.get(it, "filePath", String.class, null));
                  }
                  DnqUtils.getCurrentTransientSession().flush();
                }
              } catch (Exception e) {
                if (log.isErrorEnabled()) {
                  log.error("Failed to read script " + PrimitiveAssociationSemantics.get(it, "name", String.class, null) + " from file " + PrimitiveAssociationSemantics.get(it, "filePath", String.class, null), e);
                }
              }
            }
          });
        }
      });
    }
  }

  /**
   * Takes the first workflow whose name equals the package and whose version equals fullName's
   * version. It then returns the first script linked to that workflow whose name matches ignoring
   * case, so "Rule" finds "rule". It returns null when either step finds nothing, and scripts with
   * a null name are skipped.
   */
  public static Entity find(@NotNull final ScriptFullName fullName) {
    Entity workflow = null;
    for (Iterator iterator = QueryOperations.query(null, "Workflow", new PropertyEqual("name", fullName.getPkg())).iterator(); iterator.hasNext();) {
      Entity w = (Entity) iterator.next();
      // a package of the old form, from before versions, reads as version 0
      if (PrimitiveAssociationSemantics.get(w, "version", Integer.class, 0).intValue() == fullName.getVersion()) {
        workflow = w;
        break;
      }
    }
    if (EntityOperations.equals(workflow, null)) {
      return null;
    }

    for (Iterator iterator = QueryOperations.query(null, "Script", new LinkEqual("workflow", workflow)).iterator(); iterator.hasNext();) {
      Entity s = (Entity) iterator.next();
      if (PrimitiveAssociationSemantics.get(s, "name", String.class, null) != null && PrimitiveAssociationSemantics.get(s, "name", String.class, null).equalsIgnoreCase(fullName.getName())) {
        return s;
      }
    }
    return null;
  }

  /**
   * A thrown value that is not a script object, such as a thrown string, is reported by its
   * toString. A thrown object gives its message property when that is a string, and its own
   * toString otherwise.
   */
  public static String getExceptionMessage(JavaScriptException jse) {
    if (!(jse.getValue() instanceof ScriptableObject)) {
      return jse.getValue().toString();
    }
    final ScriptableObject value = (ScriptableObject) jse.getValue();
    Object m = value.get("message", value);
    final String message;
    if (m != null && m instanceof CharSequence) {
      message = m.toString();
    } else {
      message = value.toString();
    }
    return message;
  }

  /**
   * Carriage returns are removed before hashing, so CRLF and LF copies of a script hash alike. The
   * MD5 digest bytes are turned into a String by UTF-8 decoding, and a stored originalHash must
   * hold this exact String form to match.
   */
  public static String calculateScriptHash(String script) {
    try {
      return new String(DigestUtils.md5(script.indexOf('\r') >= 0 ? script.replace("\r", "") : script), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this wrap is not expected to run.
      throw new RuntimeException(e);
    }
  }

  private static boolean hashMatches(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  /**
   * Null-safe inequality: two nulls do not differ, but a null and a non-null value do.
   */
  private static boolean contentDiffers(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }
}
