/*
 * Resolves CommonJS module URIs to script text stored in entities. A URI is parsed as a script
 * full name, and the "v1" and "v1/import" aliases map to the scripting API packages, which are
 * pinned to this provider's API version. ScriptImpl.find then looks the script up, and when
 * nothing is found at version 0 it retries at the version of the stored package.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.scripts.persistent.XdScriptPackage;

import org.mozilla.javascript.commonjs.module.provider.ModuleSource;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider;

public class ScriptSourceProvider extends UrlModuleSourceProvider {
  private int apiVersion;

  public ScriptSourceProvider(URI root, final int apiVersion) {
    // The root is the only entry in the first path list, and the second list is null.
    super(ListSequence.fromListAndArray(new ArrayList<URI>(), root), null);
    this.apiVersion = apiVersion;
  }

  @Override
  protected ModuleSource loadFromUri(final URI uri, final URI base, final Object validator) throws IOException, URISyntaxException {
    // Each source returned below carries Boolean.TRUE as its validator, so a module that is
    // already loaded is reported as unchanged and is not read again.
    if (validator != null) {
      return ModuleSourceProvider.NOT_MODIFIED;
    }

    ScriptFullName sfn = new ScriptFullName(uri.toString());
    if (pkgMatches(sfn.getPkg(), "v1")) {
      // For "v1/x", the package becomes the API package and the name stays "x"; the two-argument
      // constructor gives the "/" form.
      sfn = new ScriptFullName("@jetbrains/youtrack-scripting-api", sfn.getName());
    } else if (pkgMatches(sfn.getPkg(), "v1/import")) {
      sfn = new ScriptFullName("@jetbrains/youtrack-scripting-api-import", sfn.getName());
    }
    if (pkgMatches(sfn.getPkg(), "@jetbrains/youtrack-scripting-api") || pkgMatches(sfn.getPkg(), "@jetbrains/youtrack-scripting-api-import")) {
      sfn.setVersion(apiVersion);
    }
    Entity script = ScriptImpl.find(sfn);
    // a package stored at another version only, such as one of loose scripts (1.0.0), is read at that version
    XdScriptPackage stored = EntityOperations.<Entity>equals(script, null) && sfn.getVersion() == 0 ? XdScriptPackage.Companion.find(sfn.getPkg()) : null;
    if (stored != null) {
      sfn.setVersion(stored.getVersion());
      script = ScriptImpl.find(sfn);
    }
    if (EntityOperations.<Entity>equals(script, null)) {
      throw new IllegalArgumentException("Script " + sfn + " not found");
    }
    return new ModuleSource(new StringReader(PrimitiveAssociationSemantics.getBlobAsString(script, "script")), null, uri, base, Boolean.TRUE);
  }

  private static boolean pkgMatches(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
