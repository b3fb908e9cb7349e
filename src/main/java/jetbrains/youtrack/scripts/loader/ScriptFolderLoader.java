/*
 * Finds every ".js" file under one folder across all class path roots, including jars and
 * subfolders, and turns each into a read-only ScriptFile. setFolder normalizes the folder to a
 * relative path ending in "/", and both the search pattern and the name cut in toScriptSource rely
 * on that form. Each script's name is its path below the folder without ".js", and its version
 * comes from the loader's version string.
 */
package jetbrains.youtrack.scripts.loader;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.MyPathMatchingResourcePatternResolver;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.ClassUtils;

public class ScriptFolderLoader extends ScriptsLoader {

  private String folder;

  public ScriptFolderLoader() {
    super();
  }

  protected Iterable<ScriptSource> getScripts() {
    // Catches a loader whose folder was never set, since setFolder itself rejects empty names.
    if (isEmptyString(getFolder())) {
      throw new IllegalArgumentException("Folder name is empty");
    }
    final MyPathMatchingResourcePatternResolver resourceResolver = new MyPathMatchingResourcePatternResolver(new DefaultResourceLoader());
    try {
      final Resource[] resources = resourceResolver.getResources("classpath*:" + getFolder() + "**/*.js");
      return Sequence.fromIterable(Sequence.fromArray(resources)).select(new ISelector<Resource, ScriptSource>() {
        public ScriptSource select(Resource it) {
          return ScriptFolderLoader.this.toScriptSource(it);
        }
      });
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private ScriptSource toScriptSource(Resource resource) {
    try {
      final URL url = resource.getURL();
      final String urlString = url.toString();
      // The name is the URL text after the folder at the class path root that holds the file, minus
      // ".js". With "jar:file:/wf/a.jar!/wf/pkg/r.js" and folder "wf/", it is "pkg/r".
      int start = urlString.indexOf(getFolder()) + getFolder().length();
      // The cut starts after the first place the folder text appears; each class path URL of the
      // folder that prefixes this URL replaces it, and the last such match wins.
      for (URL folderUrl : Collections.list(ClassUtils.getDefaultClassLoader().getResources(getFolder()))) {
        start = urlString.startsWith(folderUrl.toString()) ? folderUrl.toString().length() : start;
      }
      final String name = StringUtils.substring(urlString, start, urlString.length() - ".js".length());
      return new ScriptFile(name, url).setVersion(versionNumber()).setReadOnly(true);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public String getFolder() {
    return folder;
  }

  public void setFolder(String value) {
    if (isEmptyFolderName(value)) {
      throw new IllegalArgumentException("Folder name is empty");
    }
    // "/wf" becomes "wf/", and "wf/" stays as it is.
    folder = value.startsWith("/") ? StringUtils.substring(value, 1) : value;
    folder = folder.endsWith("/") ? folder : folder + "/";
  }

  public static boolean isEmptyString(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyFolderName(String str) {
    return str == null || str.length() == 0;
  }
}
