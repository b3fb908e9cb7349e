/*
 * Builds a metadata model of projects and renders JavaScript stubs from it. getYProjects works on
 * one project, or on every project the current user may update. It gathers project fields, the
 * bundles they use, project defaults, the types of an access-control domain and the user's visible
 * groups into a YProjects. The stub methods pass this all-projects model for the workflow or
 * import domain to a FreeMarker template, along with an IgnoredMethods helper the template can use
 * while rendering.
 */
package jetbrains.youtrack.scripts.ydata;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.charisma.persistence.customfields.meta.MethodType;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.charisma.persistence.customfields.meta.YGroup;
import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YProjects;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISortedMapSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.SortedMapSequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.runtime.freemarker.ClasspathTemplateLoader;
import jetbrains.mps.webr.runtime.util.ApplicationManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

public class YDataLoader {

  /**
   * Workflow-domain model prepared for XML: classes flagged isIgnoreInXml are dropped, the
   * remaining classes are replaced by their serializable copies, and other types pass through
   * unchanged; bundles, projects, defaults and groups are reused as loaded.
   */
  public YProjects getYProjects(String projectId) {
    YProjects yprojects = getYProjects(projectId, AccessControlDomain.WORKFLOW);

    Iterable<YType> ytypes = ListSequence.fromList(yprojects.getTypes()).
        where(new IWhereFilter<YType>() {
          public boolean accept(YType it) {
            return !(it instanceof YClazz) || !((YClazz) it).isIgnoreInXml();
          }
        }).
        select(new ISelector<YType, YType>() {
          public YType select(YType it) {
            return it instanceof YClazz ? ((YClazz) it).xmlSerializableCopy() : it;
          }
        });

    return new YProjects(yprojects.getBundles(),
        Sequence.fromIterable(ytypes).toListSequence(),
        yprojects.getProjects(),
        yprojects.getProjectDefaults(),
        yprojects.getGroups());
  }

  public YProjects getYProjects(String projectId, AccessControlDomain acd) {
    final Entity project = ProjectImpl.findProject(projectId);
    // A failed lookup is an error only when an id was given; with a null id and no project found,
    // the all-projects branch below runs.
    if (projectId != null && EntityOperations.equals(project, null)) {
      throw new RESTNotFoundException("Project not found.");
    }
    final List<YProject> projects = ListSequence.fromList(new ArrayList<YProject>());
    // One sorted map collects the bundles of every loaded project and of the defaults, because the
    // same map is passed to each loadProject call and to loadProjectDefaults; its values, ordered
    // by key, become the model's bundle list.
    final ISortedMapSequence bundles = SortedMapSequence.fromMap(new TreeMap());
    if (!EntityOperations.equals(project, null)) {
      // A single requested project must allow UPDATE for the current user or the request fails
      // with ForbiddenException, whereas the all-projects branch silently skips projects that fail
      // the same check.
      if (!((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project)) {
        throw new ForbiddenException("No rights to access project [" + projectId + "]");
      }
      ListSequence.fromList(projects).addElement(((ICustomFieldAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).loadProject(project, (Map) bundles));
    } else {
      Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
        }
      }).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ListSequence.fromList(projects).addElement(((ICustomFieldAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).loadProject(it, (Map) bundles));
        }
      });
    }
    // Defaults are loaded after the projects and fill the same bundle map.
    YProject customFields = ((ICustomFieldAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).loadProjectDefaults((Map) bundles);
    // Groups are those visible to the current user, kept in the order the sorted query returns,
    // and each one keeps only its name.
    List<YGroup> groups = Sequence.<Entity>fromIterable((Iterable<Entity>) ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleUserGroupsSorted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())).select(new ISelector<Entity, YGroup>() {
      public YGroup select(Entity it) {
        return new YGroup(PrimitiveAssociationSemantics.get(it, "name", String.class,
            UserGroupImpl.getAllUsersGroupNameInLocale()));
      }
    }).toListSequence();
    // Which types appear is decided by the access-control domain acd.
    return new YProjects(Sequence.fromIterable(MapSequence.fromMap((Map) bundles).values()).toListSequence(),
        ((ICustomFieldAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getYTypes(acd, true),
        projects, customFields, groups
    );
  }

  public String getWorkflowJsStubs() throws IOException, TemplateException {
    return getJsStubs(AccessControlDomain.WORKFLOW);
  }

  public String getImportJsStubs() throws IOException, TemplateException {
    return getJsStubs(AccessControlDomain.IMPORT);
  }

  /**
   * A new FreeMarker configuration is built on every call, so templates are not cached from one
   * call to the next.
   */
  private String getJsStubs(AccessControlDomain acd) throws IOException, TemplateException {
    Configuration configuration = new Configuration();
    // Without localized lookup, FreeMarker looks up the exact template name and does not try
    // locale-suffixed variants.
    configuration.setLocalizedLookup(false);
    // With debug mode on and the system property jetbrains.youtrack.scriptSourceRoot non-empty,
    // templates are read from the source tree on disk; for a root of /src the directory is
    // /src/youtrack-workflow/src/main/resources/jetbrains/youtrack/workflow/jsTemplates.
    if (ApplicationManager.isDebugMode() && isNotEmpty(getTemplatesSourceRoot())) {
      final String prefix = getTemplatesSourceRoot() + "/youtrack-workflow/src/main/resources/";
      final String path = "jetbrains/youtrack/workflow/jsTemplates";
      configuration.setTemplateLoader(new FileTemplateLoader(new File(prefix + path)));
    } else {
      // Otherwise templates come from the classpath of ICustomFieldAccessControl's class loader,
      // with the package path prefixed to every name, so wf_entities_module.jst resolves to
      // jetbrains/youtrack/workflow/jsTemplates/wf_entities_module.jst.
      configuration.setTemplateLoader(new ClasspathTemplateLoader(ICustomFieldAccessControl.class.getClassLoader()) {
        @Override
        protected URL getURL(String name) {
          return super.getURL("jetbrains/youtrack/workflow/jsTemplates/" + name);
        }
      });
    }

    Template t = configuration.getTemplate("wf_entities_module.jst");
    StringWriter writer = new StringWriter();
    // A null id is passed, so the model is not limited to one project.
    YProjects yProjects = getYProjects(null, acd);
    Map<String, Object> data = MapSequence.fromMap(new HashMap<String, Object>());
    MapSequence.fromMap(data).put("ytypes", yProjects.getTypes());
    MapSequence.fromMap(data).put("customFields", yProjects.getProjectDefaults().getFields());
    MapSequence.fromMap(data).put("linkTypes", yProjects.getProjectDefaults().getLinks());
    MapSequence.fromMap(data).put("YClass", YClazz.class);
    MapSequence.fromMap(data).put("YField", YField.class);
    MapSequence.fromMap(data).put("YMethod", YMethod.class);
    // A fresh IgnoredMethods for each render means its set starts empty on every call.
    MapSequence.fromMap(data).put("ignoredMethods", new IgnoredMethods());
    t.process(
        new SimpleHash(data, t.getConfiguration().getObjectWrapper()),
        writer);

    return writer.getBuffer().toString();
  }

  private String getTemplatesSourceRoot() {
    return System.getProperty("jetbrains.youtrack.scriptSourceRoot");
  }

  /**
   * Remembers methods by a key made of the class name and the method name, joined by "#" for
   * instance methods and "." for any other method type; each recorded key can be reported once.
   */
  public static class IgnoredMethods {
    private Set<String> methods = SetSequence.<String>fromSet(new HashSet<String>());

    /**
     * A null method records nothing and returns false; otherwise the key is added and true is
     * returned, even if the key was already present.
     */
    public boolean put(YClazz yClazz, YMethod ymethod) {
      if (ymethod == null) return false;
      SetSequence.fromSet(methods).addElement(name(yClazz, ymethod));
      return true;
    }

    /**
     * Answers and forgets in one step: after put stored "Issue#foo" for an instance method foo,
     * the first call returns true and removes the key, and a second call returns false.
     */
    public boolean isIgnoredThenRemove(YClazz yClazz, YMethod ymethod) {
      String name = name(yClazz, ymethod);
      if (SetSequence.fromSet(methods).contains(name)) {
        SetSequence.fromSet(methods).removeElement(name);
        return true;
      }
      return false;
    }

    private String name(YClazz yClazz, YMethod ymethod) {
      return yClazz.getName() + ((ymethod.getMethodType() == MethodType.INSTANCE) ? "#" : ".") + ymethod.getName();
    }
  }

  /**
   * Null and the empty string count as empty; a string of spaces does not.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
