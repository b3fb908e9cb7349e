// Stand-in for the host server's store: thrown by flush when entities break required-field constraints.
package jetbrains.exodus.database.exceptions;

import java.util.List;
import java.util.stream.Collectors;

public class ConstraintsValidationException extends RuntimeException {
    private final List<DataIntegrityViolationException> causes;

    public ConstraintsValidationException(List<DataIntegrityViolationException> causes) {
        super(causes.stream().map(Throwable::getMessage).collect(Collectors.joining("; ")));
        this.causes = causes;
    }

    public List<DataIntegrityViolationException> getCauses() {
        return causes;
    }
}
