/*
 * Passes CoffeeScriptInjectionUtil.injectInDocString a host whose only answer is its text, plus a
 * Recorder, and compares what the Recorder logged: the injected language's ID first, then the text
 * of each place. A second test calls CoffeeScriptDocStringUtil.getDocStringValue directly. It
 * checks the ranges returned for text on the opening quotes' line, for indented later lines, for a
 * one-line value and for empty values.
 */
package org.bralarex.lang.injection;

import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.bralarex.CoffeeScriptDocStringUtil;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** HTML injected into CoffeeScript block strings (heredocs). */
class NodeCoffeedocTest {
  /** Keeps the language and the text of each injected piece. */
  private static final class Recorder implements MultiHostRegistrar {
    /**
     * The ID from startInjecting comes first, then one substring per addPlace call, in the order
     * the injector adds them.
     */
    final List<String> pieces = new ArrayList<>();
    /**
     * Set only by doneInjecting, so the test can tell a finished injection from one that was
     * started and then dropped.
     */
    boolean done;

    @Override public MultiHostRegistrar startInjecting(Language language) { pieces.add(language.getID()); return this; }
    @Override public MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange range) {
      pieces.add(range.substring(host.getText()));
      return this;
    }
    @Override public void doneInjecting() { done = true; }
  }

  /**
   * Only getText is supplied, which is all Recorder.addPlace reads to turn each range into text.
   */
  private static PsiLanguageInjectionHost host(String text) {
    return new PsiLanguageInjectionHost() {
      @Override public String getText() { return text; }
    };
  }

  @Test
  void heredocValueIsInjectedLineByLineWithoutQuotesOrSharedIndentation() {
    Recorder recorder = new Recorder();
    // All four lines share four spaces of indentation. "    <div>\n" gives "<div>\n", "
    // <b>x</b>\n" keeps two spaces, and the blank line stays "\n". The last piece ends before the
    // newline that precedes the closing quotes' line.
    CoffeeScriptInjectionUtil.injectInDocString(recorder, host("\"\"\"\n    <div>\n      <b>x</b>\n\n    </div>\n    \"\"\""),
                                                HTMLLanguage.INSTANCE);
    assertEquals(List.of("HTML", "<div>\n", "  <b>x</b>\n", "\n", "</div>"), recorder.pieces);
    assertEquals(true, recorder.done);
  }

  @Test
  void valueRangesKeepTheFirstLineAndSkipEmptyValues() {
    // Text on the quotes' line stays whole; the later lines lose the indentation they share.
    String text = "'''<p>  \n  a\n   b'''";
    List<String> pieces = new ArrayList<>();
    // Each returned range is cut out of the same text, so the list shows exactly what would be
    // injected.
    for (TextRange range : CoffeeScriptDocStringUtil.getDocStringValue(text)) pieces.add(range.substring(text));
    // "<p>  \n" keeps its trailing spaces. "  a" and "   b" share two spaces, leaving "a\n" and "
    // b" with the closing quotes excluded.
    assertEquals(List.of("<p>  \n", "a\n", " b"), pieces);
    // For "'''x'''" the value starts at offset 3, just after the three opening quotes, and ends at
    // 4.
    assertEquals(List.of(new TextRange(3, 4)), CoffeeScriptDocStringUtil.getDocStringValue("'''x'''"));
    // Six quotes with nothing between them give no range, and neither does a value that is only a
    // line break plus indentation.
    assertEquals(List.of(), CoffeeScriptDocStringUtil.getDocStringValue("\"\"\"\"\"\""));
    assertEquals(List.of(), CoffeeScriptDocStringUtil.getDocStringValue("\"\"\"\n  \"\"\""));
  }
}
