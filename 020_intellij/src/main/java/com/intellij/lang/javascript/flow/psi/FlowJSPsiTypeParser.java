/*
 * Extends TypeScript type parsing with Flow forms: "?T" maybe types, boolean and numeric literal
 * types, and "*" as a single type. It also parses type parameters with an optional ": Bound".
 * While FORCED_TYPE_KEY is set, a type annotation must begin with a colon.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptPsiTypeParser;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

public class FlowJSPsiTypeParser extends TypeScriptPsiTypeParser<FlowJSParser> {
  protected FlowJSPsiTypeParser(FlowJSParser parser) {
    super(parser);
  }

  /**
   * Set to TRUE by FlowJSStatementParser while it parses the body of "declare module".
   */
  static final Key<Boolean> FORCED_TYPE_KEY = Key.create("js.parser.forced.type");

  @Override
  protected boolean parseDistinctType(boolean regularType) {
    final IElementType firstToken = builder.getTokenType();

    // Maybe type: "?string" wraps the following type; a nested "??T" is handled by the recursion.
    if (firstToken == JSTokenTypes.QUEST) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      parseDistinctType(true);
      marker.done(FlowJSElementTypes.MAYBE_TYPE);
      return true;
    }
    else if (JSTokenTypes.BOOLEAN_LITERALS.contains(firstToken)) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(FlowJSElementTypes.BOOLEAN_LITERAL_TYPE);
      return true;
    }
    else if (firstToken == JSTokenTypes.NUMERIC_LITERAL) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(FlowJSElementTypes.NUMBER_LITERAL_TYPE);
      return true;
    }
    else if (firstToken == JSTokenTypes.MULT) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(TypeScriptElementTypes.SINGLE_TYPE);
      return true;
    }


    return super.parseDistinctType(true);
  }

  @Override
  public boolean tryParseType() {
    // Reports a missing colon but still calls the inherited parse, so parsing continues after the
    // error.
    if (Boolean.TRUE.equals(builder.getUserData(FORCED_TYPE_KEY))) {
      if (builder.getTokenType() != JSTokenTypes.COLON) {
        builder.error(JSBundle.message("javascript.parser.message.expected.colon"));
      }
    }
    return super.tryParseType();
  }

  protected boolean parseTypeParameter() {
    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      // Without an identifier nothing is consumed and no node is created.
      return false;
    }
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();

    // An optional bound, e.g. "T: Object", is parsed as a full type inside the TYPE_PARAMETER
    // node.
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();

      parseType();
    }

    marker.done(TypeScriptElementTypes.TYPE_PARAMETER);
    return true;
  }

  @Override
  protected boolean allowLastCommaInTupleType() {
    return true;
  }
}
