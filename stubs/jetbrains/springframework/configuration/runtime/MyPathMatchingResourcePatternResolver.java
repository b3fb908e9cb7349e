// Stand-in for the host server's Spring support: resolves classpath*: resource patterns.
package jetbrains.springframework.configuration.runtime;

import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class MyPathMatchingResourcePatternResolver extends PathMatchingResourcePatternResolver {
    public MyPathMatchingResourcePatternResolver(ResourceLoader resourceLoader) {
        super(resourceLoader);
    }
}
