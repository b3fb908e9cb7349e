// Stand-in for the host server's change tracker: the change of one entity.
package jetbrains.exodus.database;

public interface TransientEntityChange {
    TransientEntity getTransientEntity();
}
