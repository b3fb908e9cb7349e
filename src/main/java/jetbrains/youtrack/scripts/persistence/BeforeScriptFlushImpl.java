/*
 * Checks a script entity just before it is written by parsing its text with Rhino under default
 * compiler settings, and turns a Rhino syntax error into an EvaluationException that stops the
 * flush.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;

/**
 * Parses the text of every flushed script, so a script with a syntax error is never stored.
 */
public class BeforeScriptFlushImpl implements BeforeScriptFlush {
  public BeforeScriptFlushImpl() {
  }

  public void beforeFlush(Entity script) {
    String text = PrimitiveAssociationSemantics.getBlobAsString(script, "script");
    // A script with no stored text is passed through unparsed.
    if (text == null) {
      return;
    }
    String name = PrimitiveAssociationSemantics.get(script, "name", String.class, null);
    try {
      // The name only labels the error messages, lines count from 1, and the parse result is
      // discarded.
      new Parser(new CompilerEnvirons()).parse(text, name, 1);
    } catch (EvaluatorException e) {
      throw new EvaluationException(e.getMessage(), e);
    }
  }
}
