/*
 * Rhino wrap factory that runs the class shutter's checkClass on the runtime class of each
 * non-null Java object and on its declared static type before delegating to the default wrapping.
 * setClassShutter must be called first, since the field is used without a null check.
 */
package jetbrains.youtrack.scripts.persistence;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class ScriptingWrapFactory extends WrapFactory {
  private ScriptingClassShutter classShutter;

  @Override
  public Scriptable wrapAsJavaObject(final Context cx, final Scriptable scope, final Object javaObject, final Class<?> staticType) {
    if (javaObject != null) {
      classShutter.checkClass(javaObject.getClass());
    }
    if (staticType != null) {
      classShutter.checkClass(staticType);
    }
    return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
  }

  public void setClassShutter(final ScriptingClassShutter classShutter) {
    this.classShutter = classShutter;
  }
}
