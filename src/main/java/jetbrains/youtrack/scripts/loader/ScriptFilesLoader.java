/*
 * Turns a configured list of script names into ScriptFile sources for the base loader. Each name
 * is looked up as name plus ".js" through the class loader of the concrete loader class, and the
 * result is stamped with the loader's numeric version and this loader's read-only flag. Static
 * helpers encode and decode script names as UTF-8 form-encoded text.
 */
package jetbrains.youtrack.scripts.loader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class ScriptFilesLoader extends ScriptsLoader {

  private List<String> myNames;
  private boolean myReadOnlyScripts;

  public ScriptFilesLoader() {
    super();
  }

  protected Iterable<ScriptSource> getScripts() {
    return ListSequence.fromList(getNames()).select(new ISelector<String, ScriptSource>() {
      public ScriptSource select(String it) {
        return new ScriptFile(it, ScriptFilesLoader.this.getClass().getClassLoader().getResource(it + ".js")).setVersion(versionNumber()).setReadOnly(ScriptFilesLoader.this.getReadOnlyScripts());
      }
    });
  }

  public List<String> getNames() {
    return myNames;
  }

  public void setNames(List<String> value) {
    this.myNames = value;
  }

  public boolean getReadOnlyScripts() {
    return myReadOnlyScripts;
  }

  public void setReadOnlyScripts(boolean value) {
    this.myReadOnlyScripts = value;
  }

  public static String encodeFileName(String decodedName) {
    try {
      // Form encoding turns a space into '+', so "a b*c" ends as "a+b%2Ac" after the replacement
      // below.
      String encodedName = URLEncoder.encode(decodedName, "UTF-8");
      // URLEncoder leaves '*' as is, so escape it explicitly
      if (encodedName != null && encodedName.indexOf("*") >= 0) {
        encodedName = encodedName.replace("*", "%2A");
      }
      return encodedName;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String decodeFileName(String encodedName) {
    try {
      // Reverses encodeFileName: "a+b%2Ac" decodes back to "a b*c".
      return URLDecoder.decode(encodedName, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
