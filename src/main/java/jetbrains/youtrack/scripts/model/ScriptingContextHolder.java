/*
 * Keeps a per-thread stack of scripting contexts, so a nested evaluation can push its own context
 * and the outer one comes back into view when it is popped. set pushes, get peeks the top, and
 * remove pops it, deletes that context's temp files and drops the thread-local once the stack is
 * empty.
 */
package jetbrains.youtrack.scripts.model;

import java.util.LinkedList;

public class ScriptingContextHolder {
  private ThreadLocal<LinkedList<AbstractScriptingContext>> ctx = new ThreadLocal<LinkedList<AbstractScriptingContext>>();

  public ScriptingContextHolder() {
  }

  public AbstractScriptingContext get() {
    LinkedList<AbstractScriptingContext> stack = ctx.get();
    // Returns null when this thread has never pushed a context or its stack was emptied.
    return stack == null ? null : stack.peek();
  }

  public void set(AbstractScriptingContext ctx) {
    LinkedList<AbstractScriptingContext> stack = this.ctx.get();
    if (stack == null) {
      stack = new LinkedList<AbstractScriptingContext>();
      this.ctx.set(stack);
    }
    stack.push(ctx);
  }

  public void remove() {
    LinkedList<AbstractScriptingContext> stack = ctx.get();
    // Each remove must match an earlier set on the same thread; the popped context's temp files
    // are deleted here.
    AbstractScriptingContext pop = stack.pop();
    pop.clearTempFiles();
    if (stack.isEmpty()) {
      // Clearing the thread-local once it is empty leaves no empty list bound to the thread, and
      // the next set creates a new one.
      ctx.remove();
    }
  }
}
