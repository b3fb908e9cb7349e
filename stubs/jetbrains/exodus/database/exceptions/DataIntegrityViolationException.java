// Stand-in for the host server's store: one broken constraint of one entity.
package jetbrains.exodus.database.exceptions;

public class DataIntegrityViolationException extends RuntimeException {
    private final EntityFieldHandler entityFieldHandler;

    public DataIntegrityViolationException(String message, EntityFieldHandler entityFieldHandler) {
        super(message);
        this.entityFieldHandler = entityFieldHandler;
    }

    public EntityFieldHandler getEntityFieldHandler() {
        return entityFieldHandler;
    }
}
