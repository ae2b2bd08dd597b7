package com.intellij.lang.actionscript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import org.jetbrains.annotations.NotNull;

/** The parser engine for ActionScript (ECMAScript Level 4): the JavaScript engine in that dialect, whose statement parser knows its packages, attributes and namespaces. */
public class ActionScriptParser extends JavaScriptParser<ExpressionParser<?>, StatementParser<?>, FunctionParser<?>, JSPsiTypeParser<?>> {
  public ActionScriptParser(@NotNull PsiBuilder builder) {
    super(JavaScriptSupportLoader.ECMA_SCRIPT_L4, builder);
  }
}
