package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

/**
 * The indent tab of a JavaScript dialect's code-style page.
 */
public class JSIndentOptionsEditor extends IndentOptionsEditor {
  public JSIndentOptionsEditor() {
  }

  /** For the page of another dialect (TypeScript). */
  public JSIndentOptionsEditor(@NotNull Language dialect) {
  }
}
