// Stand-in for the host server's closures runtime: no-argument function types.
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
    public interface _return_P0_E0<R> {
        R invoke();
    }

    public interface _void_P0_E0 {
        void invoke();
    }
}
