package com.intellij.lang.javascript.ecmascript6.parsing.jsx;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.JSLanguageDialect;
import org.jetbrains.annotations.NotNull;

/**
 * The parser engine for JavaScript with JSX markup: the ECMAScript 6 engine, where a '<' in an operand's place opens a
 * tag whatever the dialect (the expression parser reads it as an XML literal).
 */
@SuppressWarnings("rawtypes")
public class JSXParser extends ES6Parser {
  public JSXParser(@NotNull JSLanguageDialect dialect, @NotNull PsiBuilder builder) {
    super(dialect, builder);
  }

  @Override
  public boolean isXmlAllowed() {
    return true;
  }
}
