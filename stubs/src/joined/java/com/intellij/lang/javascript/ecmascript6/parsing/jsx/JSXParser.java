// Stand-in for the host: the parser engine for JavaScript with JSX markup; it drives the JavaScript parser stand-in as it is.
package com.intellij.lang.javascript.ecmascript6.parsing.jsx;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("rawtypes")
public class JSXParser extends JavaScriptParser {
  public JSXParser(@NotNull JSLanguageDialect dialect, @NotNull PsiBuilder builder) {
    super(dialect, builder);
  }
}
