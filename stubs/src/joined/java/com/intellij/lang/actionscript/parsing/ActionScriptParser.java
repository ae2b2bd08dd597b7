// Stand-in for the host: the ActionScript (ECMAScript Level 4) parser engine; it drives the JavaScript parser stand-in as it is.
package com.intellij.lang.actionscript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import org.jetbrains.annotations.NotNull;

public class ActionScriptParser extends JavaScriptParser<ExpressionParser<?>, StatementParser<?>, FunctionParser<?>, JSPsiTypeParser<?>> {
  public ActionScriptParser(@NotNull PsiBuilder builder) {
    super(JavaScriptSupportLoader.ECMA_SCRIPT_L4, builder);
  }
}
