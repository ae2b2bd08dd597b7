package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import org.jetbrains.annotations.NotNull;

/** The parser engine for ECMAScript 6: the JavaScript engine with the ECMAScript 6 expression, statement and function parsers. */
@SuppressWarnings("unchecked")
public class ES6Parser<E extends ES6ExpressionParser, S extends ES6StatementParser, F extends ES6FunctionParser, T extends JSPsiTypeParser>
  extends JavaScriptParser<E, S, F, T> {
  public ES6Parser(@NotNull PsiBuilder builder) {
    this(JavaScriptSupportLoader.ECMA_SCRIPT_6, builder);
  }

  public ES6Parser(@NotNull JSLanguageDialect dialect, @NotNull PsiBuilder builder) {
    super(dialect, builder);
    myExpressionParser = (E)new ES6ExpressionParser(this);
    myStatementParser = (S)new ES6StatementParser(this);
    myFunctionParser = (F)new ES6FunctionParser(this);
  }

  // Declared again here so that a raw ES6Parser hands back the ECMAScript 6 parsers.
  @Override
  public @NotNull E getExpressionParser() {
    return myExpressionParser;
  }

  @Override
  public @NotNull S getStatementParser() {
    return myStatementParser;
  }

  @Override
  public @NotNull F getFunctionParser() {
    return myFunctionParser;
  }
}
