// Stand-in for the host server's web runtime: debug mode comes from the system property "webr.debugMode".
package jetbrains.mps.webr.runtime.util;

public class ApplicationManager {
    public static boolean isDebugMode() {
        return Boolean.getBoolean("webr.debugMode");
    }
}
