/*
 * Loads scripts from a source set supplied by a subclass into workflow package entities, bringing
 * one Script entity in line with each source. load groups the sources by package, finds or creates
 * each package by name and version, and calls processScript for each script, which rewrites the
 * stored body and name only when they differ from the source. Changes stamp the script and move
 * the package's updated time forward through scriptModified and packageModified. Whenever the
 * package changes, and again at the end, packageProcessed is called and the current transient
 * session is flushed. The version string set on the loader becomes the integer version used for
 * packages.
 */
package jetbrains.youtrack.scripts.loader;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.StringTokenizer;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ApplicationManager;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public abstract class ScriptsLoader {

  /**
   * Read once when the class loads; when set, in debug mode each processed script records a file
   * path under this root.
   */
  private static final String SCRIPT_SOURCE_ROOT = System.getProperty("jetbrains.youtrack.scriptSourceRoot");
  protected static Log log = LogFactory.getLog(ScriptsLoader.class);
  private String myScriptType;
  private String myScriptGroup;
  private int myPriority;
  private String myVersion;

  public ScriptsLoader() {
    super();
    setPriority(0);
  }

  protected abstract Iterable<ScriptSource> getScripts();

  public void load() {
    // Sorting by package name puts each package's scripts next to each other, so the loop below
    // sees each package as one run and closes it once.
    final Iterable<ScriptSource> scriptsSources = Sequence.fromIterable(getScripts()).sort(new ISelector<ScriptSource, Comparable<?>>() {
      public Comparable<?> select(ScriptSource it) {
        return new ScriptFullName(it.getName()).getPkg();
      }
    }, true);

    Entity currentPackage = null;
    for (ScriptSource scriptSource : scriptsSources) {
      final ScriptFullName fullName = new ScriptFullName(scriptSource.getName());

      if (!(EntityOperations.equals(currentPackage, null))) {
        // A name change means the previous run is complete: that package is finished and the
        // session flushed before the next package is looked up.
        if (notEqualsNullSafe(PrimitiveAssociationSemantics.get(currentPackage, "name", String.class, null), fullName.getPkg())) {
          packageProcessed(currentPackage);
          DnqUtils.getCurrentTransientSession().flush();
          if (log.isInfoEnabled()) {
            log.info("Package processed: " + PrimitiveAssociationSemantics.get(currentPackage, "name", String.class, null));
          }
        }
      }

      if (EntityOperations.equals(currentPackage, null) || notEqualsNullSafe(PrimitiveAssociationSemantics.get(currentPackage, "name", String.class, null), fullName.getPkg())) {
        currentPackage = findOrCreatePackage(fullName.getPkg(), scriptSource.getVersion(), scriptSource.isReadOnly(), scriptSource.isAutoAttached());
      }

      // Only the package "@jetbrains/youtrack-workflow-clone-issue" is checked; with
      // allowAutoUpdate false its scripts are left as they are, though the package is still closed
      // when its run ends.
      if (!PrimitiveAssociationSemantics.get(currentPackage, "allowAutoUpdate", Boolean.class, null) && equalsNullSafe(PrimitiveAssociationSemantics.get(currentPackage, "name", String.class, null), "@jetbrains/youtrack-workflow-clone-issue")) {
        if (log.isDebugEnabled()) {
          log.debug("Could not update " + PrimitiveAssociationSemantics.get(currentPackage, "name", String.class, null) + " because package's autoUpdate was 'false'");
        }
        continue;
      }
      processScript(scriptSource, currentPackage);
    }
    // Closes the last run, which no name change follows; with no sources nothing is done.
    if (!(EntityOperations.equals(currentPackage, null))) {
      packageProcessed(currentPackage);
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  protected Entity findOrCreatePackage(final String name, final int version, boolean readOnly, boolean autoAttached) {
    final Entity currentPackage = findOrCreatePackage(name, version, readOnly);
    // autoAttach is written only on a newly created package, so a value already stored on an
    // existing one is kept.
    if (EntityOperations.isNew(currentPackage)) {
      PrimitiveAssociationSemantics.set(currentPackage, "autoAttach", autoAttached, Boolean.class);
    }
    return currentPackage;
  }

  protected Entity findOrCreatePackage(final String name, final int version, boolean readOnly) {
    final Entity currentPackage = WorkflowImpl.findOrCreate(name, version, new String[]{"name", "version"});
    // readOnly is written only when it differs, so an unchanged package gets no write.
    if (PrimitiveAssociationSemantics.get(currentPackage, "readOnly", Boolean.class, null) != readOnly) {
      PrimitiveAssociationSemantics.set(currentPackage, "readOnly", readOnly, Boolean.class);
    }
    return currentPackage;
  }

  protected void processScript(ScriptSource scriptSource, Entity pkg, Entity existingScript) {
    final ScriptFullName fullName = new ScriptFullName(scriptSource.getName());
    final Long updated = scriptSource.getUpdated();

    // A title that differs, including a null source title against a stored one, overwrites the
    // package title and may move the package's time forward.
    if (notEqualsNullSafe(scriptSource.getTitle(), PrimitiveAssociationSemantics.get(pkg, "title", String.class, null))) {
      PrimitiveAssociationSemantics.set(pkg, "title", scriptSource.getTitle(), String.class);
      packageModified(pkg, updated);
    }

    // Without a passed script, the first Script with fullName.getName() in this package is used,
    // or null if there is none.
    Entity script = !(EntityOperations.equals(existingScript, null)) ? existingScript : QueryOperations.getFirst(QueryOperations.query(null, "Script", new And(new PropertyEqual("name", fullName.getName()), new LinkEqual("workflow", pkg))));

    // A script with a filePath is left alone; the debug branch below sets that path, so once it is
    // written, later loads skip the script.
    if (!(EntityOperations.equals(script, null)) && isNotEmptyString(PrimitiveAssociationSemantics.get(script, "filePath", String.class, null))) {
      if (log.isWarnEnabled()) {
        log.warn("Skipping script of type " + getScriptType() + " named " + scriptSource.getName());
      }
      return;
    }

    String scriptBody;
    try {
      // The body is decoded as UTF-8; a read failure is logged and the script stays unchanged.
      scriptBody = readString(scriptSource.getBody());
    } catch (IOException e) {
      if (log.isErrorEnabled()) {
        log.error("Failed to read script content. Script type: " + getScriptType() + ",  script name: " + scriptSource.getName(), e);
      }
      return;
    }

    String action;
    if (EntityOperations.equals(script, null)) {
      action = "Created new";
      script = ScriptImpl.constructor(fullName.getName());
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "script", scriptBody);
      // The script must be linked to pkg before scriptModified, which reaches the package through
      // the script's "workflow" link.
      AggregationAssociationSemantics.setManyToOne(pkg, "rules", "workflow", script);
      scriptModified(script, updated);
    } else if (notEqualsNullSafe(PrimitiveAssociationSemantics.getBlobAsString(script, "script"), scriptBody) || notEqualsNullSafe(PrimitiveAssociationSemantics.get(script, "name", String.class, null), fullName.getName())) {
      action = "Modified";
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "script", scriptBody);
      PrimitiveAssociationSemantics.set(script, "name", fullName.getName(), String.class);
      scriptModified(script, updated);
    } else {
      action = "Skipped (as not modified)";
    }

    // With root "/src/", group "workflow" and name "pkg/r", the path is
    // "/src/youtrack-workflow/source/pkg/r.js"; the root must end with a separator for the parts
    // to join into a path.
    if (ApplicationManager.isDebugMode() && SCRIPT_SOURCE_ROOT != null && SCRIPT_SOURCE_ROOT.length() > 0) {
      PrimitiveAssociationSemantics.set(script, "filePath", SCRIPT_SOURCE_ROOT + "youtrack-" + getScriptGroup() + "/source/" + scriptSource.getName() + ".js", String.class);
    }

    final boolean readOnly = scriptSource.isReadOnly();
    if (PrimitiveAssociationSemantics.get(script, "readOnly", Boolean.class, null) != readOnly) {
      PrimitiveAssociationSemantics.set(script, "readOnly", readOnly, Boolean.class);
    }

    if (log.isInfoEnabled()) {
      log.info(action + " script of type " + getScriptGroup() + " named " + scriptSource.getName() + "(readOnly=" + readOnly + ")");
    }
  }

  /**
   * Marks the script as changed by the loader, with no user, and moves its package's time forward.
   * The text the loader wrote is the script's original, whose hash tells later edits apart.
   */
  private void scriptModified(Entity script, Long updated) {
    PrimitiveAssociationSemantics.set(script, "originalHash", ScriptImpl.calculateScriptHash(PrimitiveAssociationSemantics.getBlobAsString(script, "script")), String.class);
    PrimitiveAssociationSemantics.set(script, "updated", updated);
    DirectedAssociationSemantics.setToOne(script, "updatedBy", null);
    packageModified(AssociationSemantics.getToOne(script, "workflow"), updated);
  }

  private void packageModified(Entity pkg, Long updated) {
    // A null time changes nothing; otherwise an empty package time is set, and a stored time only
    // moves forward: stored 1000 with updated 1200 becomes 1200 and updatedBy is cleared, while
    // updated 900 leaves it as it is.
    if (DateTimeOperations.compare(updated, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      if (DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(pkg, "updated", null)), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) || DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(pkg, "updated", null)), CompareType.LT, updated, DateTimeFieldType.millisOfSecond())) {
        PrimitiveAssociationSemantics.set(pkg, "updated", updated);
        DirectedAssociationSemantics.setToOne(pkg, "updatedBy", null);
      }
    }
  }

  protected void processScript(ScriptSource scriptSource, Entity pkg) {
    processScript(scriptSource, pkg, null);
  }

  /**
   * Hook called once per package run after its scripts; subclasses can override it.
   */
  protected void packageProcessed(Entity pkg) {
    // do nothing
  }

  private String readString(InputStream is) throws IOException {
    final StringWriter writer = new StringWriter();
    Reader reader = null;
    try {
      // Closing the reader in finally also closes the source stream, even when copying fails.
      reader = new InputStreamReader(is, "UTF-8");
      IOUtils.copy(reader, writer);
      return writer.toString();
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * "2.3.15" gives 2*10000000 + 3*100000 + 15 = 20300015, and no version gives 0. Numbers stay
   * distinct only while minor is below 100 and bugfix below 100000. A version without exactly
   * three dot-separated parts throws IllegalArgumentException, and a non-numeric part throws
   * NumberFormatException.
   */
  protected int versionNumber() {
    if (getVersion() == null) {
      return 0;
    }
    final StringTokenizer tokenizer = new StringTokenizer(getVersion(), ".");
    if (tokenizer.countTokens() != 3) {
      throw new IllegalArgumentException("Version " + getVersion() + " has invalid format. Should have three parts: Major.Minor.Bugfix");
    }
    return (Integer.parseInt(tokenizer.nextToken()) * 10000000 + Integer.parseInt(tokenizer.nextToken()) * 100000 + Integer.parseInt(tokenizer.nextToken()));
  }

  public String getScriptType() {
    return myScriptType;
  }

  public void setScriptType(String value) {
    this.myScriptType = value;
  }

  public String getScriptGroup() {
    return myScriptGroup;
  }

  public void setScriptGroup(String value) {
    this.myScriptGroup = value;
  }

  public int getPriority() {
    return myPriority;
  }

  public void setPriority(int value) {
    this.myPriority = value;
  }

  public String getVersion() {
    return myVersion;
  }

  public void setVersion(String value) {
    this.myVersion = value;
  }

  private static boolean notEqualsNullSafe(Object a, Object b) {
    // True when exactly one argument is null or equals returns false; two nulls count as equal.
    return a != null ? !a.equals(b) : a != b;
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  public static boolean isNotEmptyString(String str) {
    return str != null && str.length() > 0;
  }
}
