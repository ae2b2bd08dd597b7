/*
 * Checks JSHintOptionsAsCommentView, which shows a JSHint options state as comment text in an
 * editor of its own, and JSHintOptionsState.getEnumVariant. The state helper builds an EnumMap
 * from alternating option and value arguments. shownText reads the view's private last text
 * through reflection. The view is disposed in finally so its editor does not outlive the test.
 */
package com.intellij.lang.javascript.linter.jshint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.Disposer;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The JSHint settings page's view of the chosen options as a comment directive. */
class ToolsJSHintOptionsTest {
  private static JSHintOptionsState state(Object... keysAndValues) {
    Map<JSHintOption, Object> values = new EnumMap<>(JSHintOption.class);
    // Even indexes hold options and odd ones their values. An odd-length argument list throws on
    // the last key, and a non-option at an even index fails the cast.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      values.put((JSHintOption)keysAndValues[i], keysAndValues[i + 1]);
    }
    return new JSHintOptionsState(values);
  }

  /** The text the view last asked its editor to show. */
  private static String shownText(JSHintOptionsAsCommentView view) throws Exception {
    // Reads the private myPrevText field and then its myWholeText field. Renaming either field
    // breaks this helper with NoSuchFieldException.
    Field prev = JSHintOptionsAsCommentView.class.getDeclaredField("myPrevText");
    prev.setAccessible(true);
    Object commentText = prev.get(view);
    Field whole = commentText.getClass().getDeclaredField("myWholeText");
    whole.setAccessible(true);
    return (String)whole.get(commentText);
  }

  @Test
  void optionsOtherThanTheirDefaultsAreWrittenAsAJSHintCommentAndPredefAsAGlobalOne() throws Exception {
    JSHintOptionsAsCommentView view = new JSHintOptionsAsCommentView();
    try {
      view.onOptionsChanged(state(JSHintOption.CURLY, true, JSHintOption.BITWISE, false, JSHintOption.MAXLEN, 120,
                                  JSHintOption.QUOTMARK, "single", JSHintOption.PREDEF, " $, jQuery "));
      // bitwise:false is left out of the directive, which the test name ties to the option's
      // default. PREDEF is trimmed and written as a separate global comment after a blank line.
      assertEquals("/*jshint curly:true, maxlen:120, quotmark:single */\n\n/*global $, jQuery */", shownText(view));

      // nothing differs from the defaults and no globals: an empty directive alone
      view.onOptionsChanged(state(JSHintOption.EQEQEQ, false));
      // With eqeqeq:false and no globals, the output is the bare directive with no global comment.
      assertEquals("/*jshint */", shownText(view));
    }
    finally {
      Disposer.dispose(view);
    }
  }

  @Test
  void aRemovedOptionIsStruckOutInTheOldTextBeforeTheNewTextReplacesIt() {
    // Taking a snapshot of the open editors first lets the one the view creates be found as the
    // single new entry afterwards.
    List<Editor> before = Arrays.asList(EditorFactory.getInstance().getAllEditors());
    JSHintOptionsAsCommentView view = new JSHintOptionsAsCommentView();
    try {
      EditorEx editor = (EditorEx)Arrays.stream(EditorFactory.getInstance().getAllEditors())
        .filter(e -> !before.contains(e)).findFirst().orElseThrow();
      view.onOptionsChanged(state(JSHintOption.CURLY, true, JSHintOption.EQEQEQ, true));
      // With no earlier text, nothing is marked.
      assertEquals(0, editor.getMarkupModel().getAllHighlighters().length, "the first text has nothing to compare with");

      String old = "/*jshint curly:true, eqeqeq:true */";
      // Dropping eqeqeq should strike out the removed parts of the old text, which is still what
      // the editor shows.
      view.onOptionsChanged(state(JSHintOption.CURLY, true));
      RangeHighlighter[] struck = editor.getMarkupModel().getAllHighlighters();
      assertTrue(struck.length > 0);
      // the struck-out ranges are the old text's deleted words: without them the old text is the new one
      StringBuilder rest = new StringBuilder(old);
      // Sorting by descending start offset means each deletion happens after every range still to
      // be deleted, so their offsets stay valid.
      Arrays.sort(struck, (a, b) -> b.getStartOffset() - a.getStartOffset());
      for (RangeHighlighter highlighter : struck) {
        assertEquals(EffectType.STRIKEOUT, highlighter.getTextAttributes().getEffectType());
        rest.delete(highlighter.getStartOffset(), highlighter.getEndOffset());
      }
      // Deleting every struck range from the old text must leave exactly the new text, so the
      // strike-outs cover the removed words and nothing more.
      assertEquals("/*jshint curly:true */", rest.toString());

      // the same options again: no change, so any blinking left over stops
      view.onOptionsChanged(state(JSHintOption.CURLY, true));
      // An unchanged state leaves no highlighters behind.
      assertEquals(0, editor.getMarkupModel().getAllHighlighters().length);
    }
    finally {
      Disposer.dispose(view);
    }
  }

  @Test
  void anEnumVariantIsOnlyAskedOfAnEnumOption() {
    JSHintOptionsState state = state(JSHintOption.UNUSED, "vars");
    // UNUSED accepts the variant "vars". QUOTMARK, not set here, still yields a variant whose
    // value is false, and CURLY, which has no variants, is rejected.
    assertEquals("vars", state.getEnumVariant(JSHintOption.UNUSED).getValue());
    assertEquals(false, state.getEnumVariant(JSHintOption.QUOTMARK).getValue());
    assertThrows(IllegalArgumentException.class, () -> state.getEnumVariant(JSHintOption.CURLY));
  }
}
