/*
 * Parses GWT JavaScript by handing JavaScriptSupportLoader's GWT dialect and the PSI builder to
 * the generic JavaScript parser, whose expression, statement, function and type sub-parsers are
 * the base ones with nothing overridden here.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import org.jetbrains.annotations.NotNull;

/** The parser engine of the GWT JavaScript dialect: the JavaScript engine in that dialect. */
public class GwtParser extends JavaScriptParser<ExpressionParser<?>, StatementParser<?>, FunctionParser<?>, JSPsiTypeParser<?>> {
  public GwtParser(@NotNull PsiBuilder builder) {
    super(JavaScriptSupportLoader.GWT_DIALECT, builder);
  }
}
