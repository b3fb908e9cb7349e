/*
 * Runs a stored workflow script in a Rhino JavaScript context. It enters a context, builds a
 * sealed top-level scope holding environment objects, loads the script as the CommonJS main module
 * through Require, and copies the module's exports into the EvaluationStatus. Any failure reverts
 * the current transient session, logs it, records an errorMessage output and is rethrown as
 * EvaluationException. Subclasses hook in through afterContextEnter, beforeContextExit,
 * initEnvironment, getScriptSourceProvider and transform. The evaluation parameters are published
 * through the evaluationParamsHolder bean only while run executes.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingImporter;
import jetbrains.youtrack.scripts.model.InitialScriptLoader;
import jetbrains.youtrack.scripts.model.ParamsHolder;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.scripts.model.YCustomFieldsHolderProxy;
import jetbrains.youtrack.scripts.model.YTypesHolder;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;
import jetbrains.youtrack.scripts.sandbox.Logger;
import jetbrains.youtrack.scripts.sandbox.Status;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.commonjs.module.Require;
import org.mozilla.javascript.commonjs.module.provider.StrongCachingModuleScriptProvider;

public abstract class AbstractScriptRunner implements ScriptRunner {
  public AbstractScriptRunner() {
  }

  @Override
  public void run(Entity script, AbstractEvaluationParameters params, EvaluationStatus status) {
    // enterContext binds a new context to this thread; the Context.exit in the finally block must
    // pair with it.
    getContextFactory().enterContext();
    Context ctx = Context.getCurrentContext();
    afterContextEnter(script, ctx);

    // A null scope makes a new top-level object, and true seals the standard built-ins so scripts
    // cannot change them.
    ScriptableObject parentScope = ctx.initStandardObjects(null, true);
    ((ParamsHolder) ServiceLocator.getBean("evaluationParamsHolder")).set(params);
    try {
      initParentScope(parentScope, params, status);

      // The prescript runs in each module's scope before that module's body, which is how every
      // module gets its own logger and console; modules are cached strongly, no post-script is
      // given, and the last argument turns on sandboxed mode.
      Require require = new Require(ctx, parentScope, new StrongCachingModuleScriptProvider(getScriptSourceProvider(script)), getPreScript(script), null, true);
      // Sealed only after every binding is in place, so script code cannot add or replace
      // top-level names.
      parentScope.sealObject();
      // The main module id is the script's full name, and the result is that module's exports
      // object.
      Scriptable result = require.requireMain(ctx, ((ScriptImpl) DnqUtils.getPersistentClassInstance(script, "Script")).getFullName(script).toString());
      getLogger().trace("Script successfully evaluated");
      transform(script, result, status);
    } catch (RingImporter.ExportFailedException e) {
      reportException(e, e.getHubErrorMessage(), status);
    } catch (JavaScriptException jse) {
      reportException(jse, getExceptionMessage(jse), status);
    } catch (WrappedException e) {
      // A WrappedException carries a Java exception thrown by Java code that the script called, so
      // the real cause is taken out and reported.
      Throwable cause = e.getCause();
      if (cause instanceof ConstraintsValidationException) {
        ConstraintsValidationException cve = (ConstraintsValidationException) cause;
        TransientEntityStore transientStore = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
        final PersistentEntityStoreImpl persistentStore = (PersistentEntityStoreImpl) transientStore.getPersistentStore();

        final Wrappers._int counter = new Wrappers._int(0);
        // Each violation becomes a numbered line, prefixed with its entity type when a field
        // handler is present; for example, two causes give "1: Issue: <msg1>\n2: <msg2>". The
        // counter is wrapped because the anonymous selector cannot change a plain local int.
        String message = IterableUtils.join(Sequence.fromIterable((Iterable<DataIntegrityViolationException>) cve.getCauses()).select(new ISelector<DataIntegrityViolationException, String>() {
          public String select(DataIntegrityViolationException it) {
            EntityFieldHandler entityFieldHandler = it.getEntityFieldHandler();
            return ++counter.value + ": " + (entityFieldHandler != null ? persistentStore.getEntityType(entityFieldHandler.getEntityId().getTypeId()) + ": " : "") + it.getMessage();
          }
        }), "\n");
        reportException(cve, message, status);
      } else if (cause instanceof RingImporter.ExportFailedException) {
        // The instanceof check above guarantees that castTo returns a non-null value here.
        reportException(cause, castTo(cause, RingImporter.ExportFailedException.class).getHubErrorMessage(), status);
      } else {
        reportException(cause, null, status);
      }
    } catch (Throwable t) {
      // Catches Errors as well, so any failure during setup or evaluation is reported the same
      // way.
      reportException(t, null, status);
    } finally {
      ((ParamsHolder) ServiceLocator.getBean("evaluationParamsHolder")).remove();
      beforeContextExit(script, ctx);
      Context.exit();
    }

  }

  protected void afterContextEnter(Entity script, Context ctx) {
  }

  protected void beforeContextExit(Entity script, Context ctx) {
  }

  private Script getPreScript(final Entity script) {
    // Wrapping fillPrescript as a Rhino Script lets Require run it in every module scope.
    return new Script() {
      public Object exec(Context ctx, Scriptable scope) {
        return fillPrescript(script, ctx, scope);
      }
    };
  }

  private Object fillPrescript(Entity script, Context ctx, Scriptable scope) {
    // The logger is named by the module's own module.id, read in the module scope, so each module
    // logs under its own id.
    scope.put("logger", scope, new Logger((String) ctx.evaluateString(scope, "module.id", "logger", 1, null), script, getClass()));
    // console.js is read from the classpath root through the class loader, and the value it
    // evaluates to is bound as console.
    try (InputStreamReader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("jetbrains/youtrack/scripts/console.js"))) {
      scope.put("console", scope, ctx.evaluateReader(scope, reader, "console.js", 1, null));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return null;
  }

  private void reportException(Throwable t, String message, EvaluationStatus status) {
    // The revert comes first, so writes made by the failed script are discarded before anything is
    // logged.
    DnqUtils.getCurrentTransientSession().revert();
    getLogger().error("Script failed with error" + (message == null ? "" : ": " + message), t);
    // With no message, errorMessage falls back to the throwable's message, and
    // EvaluationException.getMessage later falls back to the cause in the same way.
    status.setOutput("errorMessage", message != null ? message : t.getMessage());
    throw new EvaluationException(message, t);
  }

  /**
   * Bindings are made in this order: $$environment with parameters and status, $$declareLinks,
   * yTypes, $$fieldsAndLinksMeta and ctx, then the initial script, which can therefore read them
   * all. After that the subclass hook and the shared initializer add functions to the environment.
   */
  protected void initParentScope(ScriptableObject parentScope, AbstractEvaluationParameters params, final EvaluationStatus status) {
    Context ctx = Context.getCurrentContext();
    Scriptable environment = ctx.newObject(parentScope);
    // The holder bean is bound, not the parameters, so scripts read this thread's parameters
    // through it.
    environment.put("parameters", environment, (ParamsHolder) ServiceLocator.getBean("evaluationParamsHolder"));
    parentScope.put("$$environment", parentScope, environment);

    environment.put("status", environment, new Status(status));

    // Binds the name as undefined before the scope is sealed.
    parentScope.put("$$declareLinks", parentScope, Undefined.instance);

    parentScope.put("yTypes", parentScope, new YTypesHolder(getAccessControlDomain()));
    parentScope.put("$$fieldsAndLinksMeta", parentScope, new YCustomFieldsHolderProxy());

    parentScope.put("ctx", parentScope, (ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder"));

    InitialScriptLoader.loadInitialScript(Context.getCurrentContext(), parentScope);
    initEnvironment((ScriptableObject) environment);
    ((ScriptEnvironmentInitializer) ServiceLocator.getBean("scriptEnvironmentInitializer")).init((ScriptableObject) environment);
  }

  protected void initEnvironment(ScriptableObject environment) {
  }

  protected ScriptSourceProvider getScriptSourceProvider(Entity script) throws URISyntaxException {
    // The base URI is empty, and the API version is taken from the workflow entity that the script
    // belongs to.
    return new ScriptSourceProvider(new URI(""), ((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(script, "workflow"), "Workflow")).getApiVersion(AssociationSemantics.getToOne(script, "workflow")));
  }

  protected void transform(Entity script, Scriptable s, EvaluationStatus status) {
    // By default every export becomes an output; subclasses override this to handle the result
    // another way.
    transformResult(s, status);
  }

  /**
   * For example, throw "boom" is not a ScriptableObject and gives "boom"; throw new Error("x")
   * gives "x"; a thrown object whose message is not a string gives that object's toString.
   */
  private static String getExceptionMessage(JavaScriptException jse) {
    if (!(jse.getValue() instanceof ScriptableObject)) {
      return jse.getValue().toString();
    }
    ScriptableObject value = (ScriptableObject) jse.getValue();
    Object m = value.get("message", value);
    String message;
    if ((m != null) && (m instanceof CharSequence)) {
      message = m.toString();
    } else {
      message = value.toString();
    }
    return message;
  }

  /**
   * Every property id of the exports object becomes an output key; Rhino-wrapped Java objects are
   * unwrapped to the underlying Java object, and other values are stored as they are.
   */
  public static void transformResult(final Scriptable s, final EvaluationStatus status) {
    Sequence.fromIterable(((Iterable<Object>) Sequence.fromArray(s.getIds()))).visitAll(new IVisitor<Object>() {
      public void visit(Object it) {
        String id = it.toString();
        Object o = s.get(id, s);
        if (o instanceof NativeJavaObject) {
          o = ((NativeJavaObject) o).unwrap();
        }
        status.setOutput(id, o);
      }
    });
  }

  /**
   * Returns null when o is not of the given type, and o cast to that type otherwise.
   */
  private static <T> T castTo(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
