// Stand-in for the host: the JavaScript parser engine, which the tree only drives and extends. It
// holds the dialect and the expression, statement, function and type parsers of one builder; parseJS
// drives the statement parser over the source elements; the expression and function parts parse nothing.
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class JavaScriptParser<E extends ExpressionParser, S extends StatementParser, F extends FunctionParser,
  T extends JSPsiTypeParser> {
  public final PsiBuilder builder;
  private final JSLanguageDialect myDialect;
  protected E myExpressionParser;
  protected S myStatementParser;
  protected F myFunctionParser;
  protected T myTypeParser;

  public JavaScriptParser(@NotNull JSLanguageDialect dialect, @NotNull PsiBuilder builder) {
    this.builder = builder;
    myDialect = dialect;
    myExpressionParser = (E)new ExpressionParser<>(this);
    myStatementParser = (S)new StatementParser<>(this);
    myFunctionParser = (F)new FunctionParser<>(this);
    myTypeParser = (T)new JSPsiTypeParser<>(this);
  }

  public @NotNull DialectOptionHolder getDialect() {
    return myDialect.getOptionHolder();
  }

  public @NotNull E getExpressionParser() {
    return myExpressionParser;
  }

  public @NotNull S getStatementParser() {
    return myStatementParser;
  }

  public @NotNull F getFunctionParser() {
    return myFunctionParser;
  }

  public @NotNull T getTypeParser() {
    return myTypeParser;
  }

  /**
   * Tokens the dialect takes as identifiers besides IDENTIFIER itself: in Flow the type words TypeScript takes ('type',
   * 'number', 'string', 'declare', ...); none in the other dialects here.
   */
  public boolean isIdentifierToken(IElementType tokenType) {
    return getDialect().isFlow && JSTokenTypes.TS_IDENTIFIERS_TOKENS_SET.contains(tokenType);
  }

  /** An identifier, a dialect identifier token or a keyword: a token that can name a property. */
  public boolean isIdentifierName(IElementType tokenType) {
    return JSKeywordSets.IDENTIFIER_NAMES.contains(tokenType) || isIdentifierToken(tokenType);
  }

  /** Wraps the current token in a node of the type. */
  public void buildTokenElement(IElementType type) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    marker.done(type);
  }

  /** Parses source elements through the statement parser under the root, in the parser's dialect unless the builder names one. */
  public void parseJS(@NotNull IElementType root) {
    if (builder.getUserData(JavaScriptParserBase.JS_DIALECT_KEY) == null) {
      builder.putUserData(JavaScriptParserBase.JS_DIALECT_KEY, getDialect());
    }
    PsiBuilder.Marker rootMarker = builder.mark();
    while (!builder.eof()) {
      int offset = builder.getCurrentOffset();
      myStatementParser.parseSourceElement();
      if (builder.getCurrentOffset() == offset && !builder.eof()) {
        builder.error("unexpected token");
        builder.advanceLexer();
      }
    }
    rootMarker.done(root);
  }
}
