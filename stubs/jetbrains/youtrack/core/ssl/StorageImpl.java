// Stand-in for the host legacy key-storage class: the entries of a key storage (its "entries" links).
package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;

public class StorageImpl extends BasePersistentClassImpl {
    public Iterable<Entity> getEntries(Entity storage) {
        return AssociationSemantics.getToMany(storage, "entries");
    }
}
