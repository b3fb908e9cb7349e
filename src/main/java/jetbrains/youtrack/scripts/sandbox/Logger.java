/*
 * Script-facing logger that writes through a Log4j 2 logger for a given class and tags each
 * message with the script's entity id and name in the Log4j 1 MDC. Each level method checks that
 * its level is enabled before touching the MDC, then runs the write inside executeInMdcContext,
 * which sets the two keys and later removes them.
 */
package jetbrains.youtrack.scripts.sandbox;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

import org.apache.log4j.MDC;
import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.NotNull;

public class Logger {
  /**
   * Public and non-final: reassigning either key changes the key that every instance uses from
   * then on.
   */
  public static String MDC_SCRIPT_ID_KEY = "script_entity_id";
  public static String MDC_ROOT_SCRIPT_NAME_KEY = "script_name";
  private EntityId scriptId;
  private Class logClass;
  private String name;

  public Logger(String name, @NotNull final Entity script, Class logClass) {
    this.name = name;
    // Only the id is kept, not the entity, so the logger holds no reference to the script entity.
    this.scriptId = script.getId();
    this.logClass = logClass;
  }

  public void trace(final String s) {
    final org.apache.logging.log4j.Logger log = getLog();
    if (log.isTraceEnabled()) {
      executeInMdcContext(new Runnable() {
        public void run() {
          log.trace(s);
        }
      });
    }
  }

  public void debug(final String s) {
    final org.apache.logging.log4j.Logger log = getLog();
    if (log.isDebugEnabled()) {
      executeInMdcContext(new Runnable() {
        public void run() {
          log.debug(s);
        }
      });
    }
  }

  public void warn(final String s) {
    final org.apache.logging.log4j.Logger log = getLog();
    if (log.isWarnEnabled()) {
      executeInMdcContext(new Runnable() {
        public void run() {
          log.warn(s);
        }
      });
    }
  }

  public void info(final String s) {
    final org.apache.logging.log4j.Logger log = getLog();
    if (log.isInfoEnabled()) {
      executeInMdcContext(new Runnable() {
        public void run() {
          log.info(s);
        }
      });
    }
  }

  public void error(final String s) {
    final org.apache.logging.log4j.Logger log = getLog();
    if (log.isErrorEnabled()) {
      executeInMdcContext(new Runnable() {
        public void run() {
          log.error(s);
        }
      });
    }
  }

  public void fatal(final String s) {
    final org.apache.logging.log4j.Logger log = getLog();
    if (log.isFatalEnabled()) {
      executeInMdcContext(new Runnable() {
        public void run() {
          log.fatal(s);
        }
      });
    }
  }

  /**
   * Alias for info.
   */
  public void log(String s) {
    info(s);
  }

  //**************  Private methods

  private org.apache.logging.log4j.Logger getLog() {
    // Looked up on each call; this instance caches nothing.
    return LogManager.getLogger(logClass);
  }

  private void executeInMdcContext(Runnable action) {
    // Keys are set only when neither current MDC value matches this logger's, as when no script
    // context is active. If either one matches, the current values stay in place and nothing is
    // removed afterwards, so an outer context survives nested calls.
    boolean doSetContext = !scriptId.toString().equals(MDC.get(MDC_SCRIPT_ID_KEY)) && !name.equals(MDC.get(MDC_ROOT_SCRIPT_NAME_KEY));
    if (doSetContext) {
      MDC.put(MDC_SCRIPT_ID_KEY, scriptId.toString());
      MDC.put(MDC_ROOT_SCRIPT_NAME_KEY, name);
    }
    try {
      action.run();
    } finally {
      if (doSetContext) {
        MDC.remove(MDC_ROOT_SCRIPT_NAME_KEY);
        MDC.remove(MDC_SCRIPT_ID_KEY);
      }
    }
  }

}
