// Stand-in for the host server's entity store: an iterable of entities returned by host queries.
package jetbrains.exodus.entitystore;

public interface EntityIterable extends Iterable<Entity> {
}
