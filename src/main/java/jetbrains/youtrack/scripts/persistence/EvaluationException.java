/*
 * Unchecked exception that AbstractScriptRunner throws for any failed script evaluation, with a
 * message that always carries a fixed prefix.
 */
package jetbrains.youtrack.scripts.persistence;

public class EvaluationException extends RuntimeException {
  public EvaluationException() {
  }

  public EvaluationException(String message) {
    super(message);
  }

  public EvaluationException(String message, Throwable cause) {
    super(message, cause);
  }

  public EvaluationException(Throwable cause) {
    super(cause);
  }

  public EvaluationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();
    // Uses the message given to the constructor, else the cause's message, else fixed text; for
    // example, new EvaluationException(null, new IOException("disk")) gives "Parsing or evaluation
    // exception: disk".
    message = (message != null) ? message : ((getCause() != null) ? getCause().getMessage() : "Uncategorized exception. Please see logs for details.");
    return "Parsing or evaluation exception: " + message;
  }
}
