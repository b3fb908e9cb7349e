/*
 * Holds the state of one script evaluation: a cache of mutable collection wrappers keyed by entity
 * and property, a free-form string-keyed object map, and the temporary files created during the
 * run. Every request for the same entity property gets the same wrapper, so edits made through it
 * pile up in one place until applyIterableChanges pushes them all. Temp files stay recorded until
 * clearTempFiles deletes them; ScriptingContextHolder.remove calls it when this context is popped.
 * The response size limit, its localized message, the current user and the time zone are looked up
 * anew on each call.
 */
package jetbrains.youtrack.scripts.model;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper;
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper;

import org.joda.time.DateTimeZone;

public abstract class AbstractScriptingContext implements IterableWrapperFactory {
  /**
   * Read once, when the class loads, from the system property; if the property is absent or not a
   * number the default applies, 5 * 1024 * 1024 = 5,242,880 bytes.
   */
  private static long streamBufferSize = Long.getLong("jetbrains.youtrack.scripts.maxHttpResponseSize", 5 * 1024 * 1024L);
  /**
   * Stays null until the first wrapper is requested.
   */
  private Map<String, MutableIterableWrapper> createdIterableWrappers;
  /**
   * Created on the first createTempFile call.
   */
  private Set<File> createdTmpFiles;
  private Map<String, Object> objects = MapSequence.fromMap(new HashMap<String, Object>());

  public AbstractScriptingContext() {
  }

  @Override
  public WorkflowSequence getMutableIterableWrapper(Entity self, PropertyValueResolver valueResolver, Iterable iter) {
    if (createdIterableWrappers == null) {
      createdIterableWrappers = MapSequence.fromMap(new HashMap<String, MutableIterableWrapper>());
    }
    // For example, type "Issue", id "2-15" and property "tags" give the key "Issue[2-15].tags".
    // The iter argument is used only when that key is first seen; later calls get the cached
    // wrapper and ignore it.
    String key = self.getType() + "[" + self.toIdString() + "]." + valueResolver.getPropertyName();
    MutableIterableWrapper wrapper = MapSequence.fromMap(createdIterableWrappers).get(key);
    if (wrapper == null) {
      wrapper = new MutableIterableWrapper(self, valueResolver, iter);
      MapSequence.fromMap(createdIterableWrappers).put(key, wrapper);
    }
    return wrapper;
  }

  public void applyIterableChanges() {
    // Wrappers are applied in HashMap order, which is unspecified, so no wrapper's changes may
    // depend on another's being applied first.
    for (MutableIterableWrapper iter : Sequence.fromIterable(MapSequence.fromMap(createdIterableWrappers).values())) {
      iter.applyChanges();
    }
  }

  public Object getObject(String key) {
    return MapSequence.fromMap(objects).get(key);
  }

  public void setObject(String key, Object object) {
    MapSequence.fromMap(objects).put(key, object);
  }

  public long getMaxNetworkBufferSize() {
    return streamBufferSize;
  }

  public String getNetworkBufferExceededMessage() {
    // The limit is formatted by MaintenanceUtil and passed as the {0} argument of the localized
    // message.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AbstractScriptingContext.Response_size_limit_exceeded_{0}", new Object[]{MaintenanceUtil.formatFileSizeNoParenthesis(getMaxNetworkBufferSize())});
  }

  public File createTempFile(String namePrefix, String nameSuffix) throws IOException {
    // The file already exists on disk when it is recorded below.
    File tempFile = File.createTempFile(namePrefix, nameSuffix);
    if (createdTmpFiles == null) {
      createdTmpFiles = SetSequence.fromSet(new HashSet<File>());
    }
    SetSequence.fromSet(createdTmpFiles).addElement(tempFile);
    return tempFile;
  }

  public void clearTempFiles() {
    SetSequence.fromSet(createdTmpFiles).visitAll(new IVisitor<File>() {
      public void visit(File it) {
        // The result of delete is ignored; a file that could not be deleted is still dropped from
        // the set by the clear below.
        it.delete();
      }
    });
    SetSequence.fromSet(createdTmpFiles).clear();
  }

  public PersistentEntityWrapper getLoggedInUser() {
    // Each call builds a new wrapper around the current user entity, owned by this context.
    return new PersistentEntityWrapper(AbstractScriptingContext.this, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  public DateTimeZone getTimeZone() {
    // Comes from the general profile of the current user, not from the server default.
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone();
  }
}
