/*
 * Base parser for type annotations on the shared JavaScriptParser. A type is a primitive-type
 * token or a qualified name parsed by the expression parser, introduced by a colon only when
 * isECMAL4() holds. Type parameter and argument lists are accepted without consuming any tokens,
 * and type alias parsing throws.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSPsiTypeParser<P extends JavaScriptParser> extends JavaScriptParserBase<P> {
  protected JSPsiTypeParser(P javaScriptParser) {
    super(javaScriptParser);
  }

  public boolean parseType() {
    IElementType tokenType = builder.getTokenType();
    if (JSDocumentationUtils.ourPrimitiveTypeFilter.contains(tokenType)) {
      builder.advanceLexer();
    } else if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
      builder.error(getTypeNameExpectedMessage());
    }
    // Returns true even after reporting a missing type name, so callers keep parsing.
    return true;
  }

  public boolean tryParseType() {
    if (builder.getTokenType() != JSTokenTypes.COLON || !isECMAL4()) return false;
    builder.advanceLexer();
    boolean result = parseType();
    if (result) {
      IElementType tokenType = builder.getTokenType();
      // A single trailing `?` or `!` after the type is consumed as part of it.
      if (tokenType == JSTokenTypes.QUEST || tokenType == JSTokenTypes.EXCL) builder.advanceLexer();
    }
    return result;
  }
  
  public boolean tryParseArrowFunctionReturnType() {
    return tryParseType();
  }

  public boolean tryParseFunctionReturnType() {
    // Goes through getTypeParser() rather than calling tryParseType directly, so whichever type
    // parser the main parser returns handles it.
    return myJavaScriptParser.getTypeParser().tryParseType();
  }

  public boolean tryParseTypeParameterList() {
    return true;
  }

  public boolean tryParseTypeArgumentList(boolean forceSyntacticContext) {
    return tryParseTypeArgumentList(forceSyntacticContext, false);
  }

  public boolean tryParseTypeArgumentList(boolean forceSyntacticContext, boolean withOptionalComma) {
    return true;
  }

  public boolean parseTypeAliasType() {
    throw new UnsupportedOperationException("Not supported");
  }


  @NotNull
  protected String getTypeNameExpectedMessage() {
    return JavaScriptBundle.message("javascript.parser.message.expected.typename.or.*");
  }
}
