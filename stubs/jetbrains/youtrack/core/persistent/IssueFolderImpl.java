// Stand-in for the host legacy issue-folder class: the text shown for a folder or project without a name.
package jetbrains.youtrack.core.persistent;

public class IssueFolderImpl {
    public static String getNullName() {
        return "<no name>";
    }
}
