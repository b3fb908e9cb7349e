// Stand-in for the host server's transaction helper: runs a block in a transaction and commits it.
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class _Txn {
    public static void run(_FunctionTypes._void_P0_E0 block) {
        TransientEntityStore.getInstance().transactional(false, null, false, session -> {
            block.invoke();
            return null;
        });
    }
}
