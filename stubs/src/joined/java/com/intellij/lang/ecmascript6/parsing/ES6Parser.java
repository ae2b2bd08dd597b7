// Stand-in for the host: the ECMAScript 6 parser engine; it drives the JavaScript parser stand-in as it is.
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import org.jetbrains.annotations.NotNull;

public class ES6Parser<E extends ExpressionParser, S extends StatementParser, F extends FunctionParser, T extends JSPsiTypeParser>
  extends JavaScriptParser<E, S, F, T> {
  public ES6Parser(@NotNull PsiBuilder builder) {
    this(JavaScriptSupportLoader.ECMA_SCRIPT_6, builder);
  }

  public ES6Parser(@NotNull JSLanguageDialect dialect, @NotNull PsiBuilder builder) {
    super(dialect, builder);
  }
}
