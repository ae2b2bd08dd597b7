package com.intellij.javascript;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

/** Rules on the text of JavaScript string literals that say what the string stands for. */
public final class JavaScriptReferenceContributor {
  private JavaScriptReferenceContributor() {
  }

  /**
   * Whether the literal's text (quotes included) is HTML markup handed to jQuery rather than a selector: its content
   * starts with a tag, leading blanks aside.
   */
  public static boolean isRawHtmlJQuery(@NotNull String literalText) {
    return StringUtil.unquoteString(literalText).trim().startsWith("<");
  }
}
