// Stand-in for the host server's web runtime: loads FreeMarker templates from a class loader.
package jetbrains.mps.webr.runtime.freemarker;

import java.net.URL;

import freemarker.cache.URLTemplateLoader;

public class ClasspathTemplateLoader extends URLTemplateLoader {
    private final ClassLoader classLoader;

    public ClasspathTemplateLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    protected URL getURL(String name) {
        return classLoader.getResource(name);
    }
}
