package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * The JavaScript parser engine: it holds the dialect and the expression, statement, function and type parsers of one
 * builder, which reach each other through it; parseJS drives the statement parser over the source elements.
 */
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
   * Tokens the dialect takes as identifiers besides IDENTIFIER itself: the contextual words that are keywords only in
   * some places ('get', 'set', 'of', 'from', 'async', 'type', 'declare', ...), which name a binding anywhere else.
   */
  public boolean isIdentifierToken(IElementType tokenType) {
    return JSTokenTypes.TS_IDENTIFIERS_TOKENS_SET.contains(tokenType);
  }

  /**
   * Whether a '<' in an operand's place opens an XML literal (a JSX or E4X tag): where the dialect's lexer reads markup.
   */
  public boolean isXmlAllowed() {
    return getDialect().isJSX || getDialect().hasFeature(JSLanguageFeature.E4X);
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
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.statement"));
        builder.advanceLexer();
      }
    }
    rootMarker.done(root);
  }
}
