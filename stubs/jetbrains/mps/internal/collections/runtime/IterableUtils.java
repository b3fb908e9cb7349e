// Stand-in for the host server's collection runtime: joins elements' text with a separator.
package jetbrains.mps.internal.collections.runtime;

import java.util.StringJoiner;

public class IterableUtils {
    public static String join(Iterable<?> seq, String separator) {
        StringJoiner joiner = new StringJoiner(separator);
        for (Object o : seq) {
            joiner.add(String.valueOf(o));
        }
        return joiner.toString();
    }
}
