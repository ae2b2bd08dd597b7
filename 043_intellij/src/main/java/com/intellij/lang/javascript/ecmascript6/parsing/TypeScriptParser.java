/*
 * Builds the TypeScript parser by attaching TypeScript expression, statement and function
 * sub-parsers to one PsiBuilder. The one-argument constructor uses the TYPESCRIPT dialect. Each
 * sub-parser is given this parser, and they reach one another through it.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.psi.tree.IElementType;

public class TypeScriptParser extends JavaScriptParser<TypeScriptExpressionParser, TypeScriptStatementParser, TypeScriptFunctionParser, JSPsiTypeParser> {
  public TypeScriptParser(final PsiBuilder builder) {
    this(JavaScriptSupportLoader.TYPESCRIPT, builder);
  }

  public TypeScriptParser(final JSLanguageDialect dialect, final PsiBuilder builder) {
    super(dialect, builder);
    // The sub-parsers are created only after super returns, so each one receives a fully
    // constructed parser.
    myExpressionParser = new TypeScriptExpressionParser(this);
    myStatementParser = new TypeScriptStatementParser(this);
    myFunctionParser = new TypeScriptFunctionParser(this);
  }

  @Override
  public boolean isIdentifierToken(IElementType tokenType) {
    // Identifier checks across the sub-parsers go through this method, so the
    // TS_IDENTIFIERS_TOKENS_SET decides which tokens can serve as names.
    return JSTokenTypes.TS_IDENTIFIERS_TOKENS_SET.contains(tokenType);
  }
}
