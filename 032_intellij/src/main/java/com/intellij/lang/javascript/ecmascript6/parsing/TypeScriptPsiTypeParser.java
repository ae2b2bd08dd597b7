/*
 * Parses TypeScript type syntax on top of the ES6 type parser, reading tokens from the shared
 * PsiBuilder and closing a TypeScript element-type node around each construct it recognises.
 * parseType enters the union/intersection layer, which hands each operand to parseDistinctType;
 * that method picks a branch by the current token (function, object, tuple, primitive, typeof,
 * this, predicate, named or string-literal type) and then wraps any trailing '[]' pairs as array
 * types. Object types loop over members through parseTypeMember, which picks call, method,
 * property or index signatures and recurses into parseType for member types. Type parameter lists
 * are parsed on their own. Because all methods advance one builder position, callers must leave
 * the lexer on the construct's first token.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.ecmascript6.parsing.ES6PsiTypeParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class TypeScriptPsiTypeParser<P extends ES6Parser> extends ES6PsiTypeParser<P> {
  /**
   * Keywords that become a bare SINGLE_TYPE leaf from one token, without going through
   * qualified-name parsing; 'this' is kept out because it may start a type predicate.
   */
  private static final TokenSet NON_REFERENCE_PRIMITIVE_TYPES = TokenSet.create(JSTokenTypes.VOID_KEYWORD,
                                                                                JSTokenTypes.ANY_KEYWORD,
                                                                                JSTokenTypes.SYMBOL_KEYWORD,
                                                                                JSTokenTypes.MIXED_KEYWORD);

  protected TypeScriptPsiTypeParser(P parser) {
    super(parser);
  }

  @Override
  public boolean parseType() {
    // Both flags true so that only the very first operand of the whole type may be treated as a
    // function type when it starts with '('.
    return parseInUnionOrIntersectionType(true, true);
  }

  /** ':' and a type: the typed dialects take an annotation wherever a ':' follows; nothing is consumed otherwise. */
  @Override
  public boolean tryParseType() {
    if (builder.getTokenType() != JSTokenTypes.COLON) return false;
    builder.advanceLexer();
    return parseType();
  }

  // Unions ('|') are parsed at the outer level, intersections ('&') inside each union member.
  private boolean parseInUnionOrIntersectionType(final boolean expectedUnion, final boolean parentStartParsing) {
    // Counts operands; the marker is opened before the first one so a wrapper node, if needed,
    // spans all of them.
    int typeCounter = 0;
    final PsiBuilder.Marker unionTypeMarker = builder.mark();
    boolean result;
    do {
      if (typeCounter > 0) {
        // Skips the '|' or '&' that kept the loop going on the previous pass.
        builder.advanceLexer();
      }
      ++typeCounter;
      // The outer level passes typeCounter == 1 down and the inner level ANDs it with its own
      // counter, so in "(a) => X | (B)" only "(a) => X" may be a function type and "(B)" is parsed
      // as a parenthesized type.
      result =
        expectedUnion ? parseInUnionOrIntersectionType(false, (typeCounter == 1)) : parseDistinctType(parentStartParsing && typeCounter == 1);
    }
    while (result && builder.getTokenType() == (expectedUnion ? JSTokenTypes.OR : JSTokenTypes.AND));
    // One operand gets no wrapper, so "string" yields just its SINGLE_TYPE; "A | B & C" yields an
    // outer node over A and an inner node over B and C, both of element type
    // UNION_OR_INTERSECTION_TYPE.
    if (typeCounter == 1) {
      unionTypeMarker.drop();
    }
    else {
      unionTypeMarker.done(TypeScriptElementTypes.UNION_OR_INTERSECTION_TYPE);
    }

    return result;
  }

  protected boolean parseDistinctType(final boolean regularType) {
    IElementType type = builder.getTokenType();
    // Opened before any token so that array suffixes can wrap the whole distinct type.
    PsiBuilder.Marker typeMarker = builder.mark();

    boolean expectClosePar = false;
    boolean result;

    if (type == JSTokenTypes.LPAR) {
      // Only the leading operand runs the lookahead; in any other position '(' always opens a
      // parenthesized type.
      boolean isFunctionType = regularType && isFunctionTypeExpected();

      if (isFunctionType) {
        result = parseFunctionType();
      } else {
        // No node is created for the parentheses themselves; the inner parseType covers a full
        // union, and the ')' is checked after the branches.
        expectClosePar = true;
        builder.advanceLexer();
        result = parseType();
      }
    }
    else if (type == JSTokenTypes.NEW_KEYWORD || type == JSTokenTypes.LT) {
      // 'new' starts a constructor type and '<' a generic function type; both go straight to the
      // function-type parser.
      result = parseFunctionType();
    }
    else if (type == JSTokenTypes.LBRACE) {
      result = parseObjectType();
    }
    else if (type == JSTokenTypes.LBRACKET) {
      result = parseTupleType();
    }
    else if (NON_REFERENCE_PRIMITIVE_TYPES.contains(type)) {
      final PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(TypeScriptElementTypes.SINGLE_TYPE);
      result = true;
    }
    else if (type == JSTokenTypes.TYPEOF_KEYWORD) {
      final PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      // The error is reported but the branch still returns true, so the caller keeps parsing after
      // a bad typeof operand.
      if (!((ES6Parser)myJavaScriptParser).getExpressionParser().parseQualifiedTypeName()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      marker.done(TypeScriptElementTypes.TYPEOF_TYPE);
      result = true;
    }
    else if (type == JSTokenTypes.THIS_KEYWORD && builder.lookAhead(1) != JSTokenTypes.IS_KEYWORD) {
      final PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(TypeScriptElementTypes.THIS_TYPE);
      result = true;
    }
    else if (type == JSTokenTypes.THIS_KEYWORD || isIdentifierToken(type)) {
      if (builder.lookAhead(1) == JSTokenTypes.IS_KEYWORD) {
        PsiBuilder.Marker marker = builder.mark();
        builder.advanceLexer();

        // A predicate needs 'is' on the same line; after a line break the marker rolls back to
        // before the name, which is parsed as a plain type and leaves 'is' for the caller.
        if (!hasSemanticLinefeedBefore(builder)) {
          result = parseTypePredicate(marker);
        }
        else {
          marker.rollbackTo();
          result = parserSingleType();
        }
      }
      else {
        result = parserSingleType();
      }
    }
    else if (JSTokenTypes.STRING_LITERALS.contains(type)) {
      ((ES6Parser)myJavaScriptParser).buildTokenElement(TypeScriptElementTypes.STRING_LITERAL_TYPE);
      result = true;
    }
    else {
      // Nothing is consumed here, so the caller sees the same token again.
      builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
      result = false;
    }

    if (expectClosePar) {
      if (builder.getTokenType() == JSTokenTypes.RPAR) {
        builder.advanceLexer();
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.rparen"));
        result = false;
      }
    }
    // Each same-line '[]' closes typeMarker as ARRAY_TYPE and opens a new marker in front of it,
    // so "T[][]" becomes ARRAY_TYPE(ARRAY_TYPE(T)).
    while (builder.getTokenType() == JSTokenTypes.LBRACKET && !hasSemanticLinefeedBefore(builder)){
      builder.advanceLexer();
      if (builder.getTokenType() != JSTokenTypes.RBRACKET) {
        builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
        result = false;
        // On a missing ']' the '[' is already consumed and the open marker is dropped below, so no
        // array node is built.
        break;
      }
      builder.advanceLexer();
      typeMarker.done(TypeScriptElementTypes.ARRAY_TYPE);
      typeMarker = typeMarker.precede();
    }
    // Drops the last marker, which either wrapped nothing or was opened by precede and never
    // closed.
    typeMarker.drop();

    return result;
  }

  private boolean parserSingleType() {
    PsiBuilder.Marker marker = builder.mark();
    // The SINGLE_TYPE node is closed even when name parsing fails, so the tree keeps its shape;
    // only the result carries the failure.
    boolean result = ((ES6Parser)myJavaScriptParser).getExpressionParser().parseQualifiedTypeName();
    marker.done(TypeScriptElementTypes.SINGLE_TYPE);
    return result;
  }

  private boolean parseTypePredicate(PsiBuilder.Marker marker) {
    // The caller's marker already sits before the name, which has been consumed; this consumes
    // 'is', and the asserted type follows.
    builder.advanceLexer();

    boolean result = parseType();

    marker.done(TypeScriptElementTypes.TYPE_PREDICATE);
    return result;
  }

  // Looks ahead past '(' to tell a function type from a parenthesized type.
  private boolean isFunctionTypeExpected() {
    // Offset 1 is the token after '('. Function type: "()", "(...", "(a,", "(a:", "(a?" or "(a)
    // =>"; anything else, such as "(string | number)", is parenthesized. A null lookahead means
    // end of input and is also read as a function type.
    final IElementType elementTypeAfterLPar = builder.lookAhead(1);
    if (elementTypeAfterLPar == null || elementTypeAfterLPar == JSTokenTypes.RPAR) return true;
    if (elementTypeAfterLPar == JSTokenTypes.DOT_DOT_DOT) return true;
    if (!isIdentifierToken(elementTypeAfterLPar)) return false;
    final IElementType elementTypeAfterIdentifier = builder.lookAhead(2);
    if (elementTypeAfterIdentifier == JSTokenTypes.COMMA || elementTypeAfterIdentifier == JSTokenTypes.COLON || elementTypeAfterIdentifier == JSTokenTypes.QUEST) return true;
    if (elementTypeAfterIdentifier == JSTokenTypes.RPAR) {
      final IElementType elementTypeAfterRPar = builder.lookAhead(3);
      if (elementTypeAfterRPar == JSTokenTypes.EQGT) return true;
    }
    return false;
  }

  private boolean parseFunctionType() {
    final PsiBuilder.Marker marker = builder.mark();
    if (builder.getTokenType() == JSTokenTypes.NEW_KEYWORD) {
      builder.advanceLexer();
    }
    // Failures are combined with &= instead of returning early, so '=>' and the return type are
    // still parsed and the FUNCTION_TYPE node is always closed.
    boolean result = !((ES6Parser)myJavaScriptParser).getFunctionParser().parseParameterList(true).hasErrors();
    result &= checkMatches(builder, JSTokenTypes.EQGT, "javascript.parser.message.expected.eqgt");
    result &= parseType();
    marker.done(TypeScriptElementTypes.FUNCTION_TYPE);
    return result;
  }

  private boolean parseTupleType() {
    boolean result = true;
    final PsiBuilder.Marker marker = builder.mark();
    // Callers must be on '['; parseDistinctType only calls this from its LBRACKET branch.
    assert builder.getTokenType() == JSTokenTypes.LBRACKET;
    builder.advanceLexer();

    boolean commaExpected = false;
    while (builder.getTokenType() != JSTokenTypes.RBRACKET) {
      // At end of input the node is closed early so the marker is never left open.
      if (builder.eof()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
        marker.done(TypeScriptElementTypes.TUPLE_TYPE);
        return false;
      }

      // From the second element on a comma is required; "[A B]" fails here and the loop stops.
      if (commaExpected && !checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.tuple.comma.or.rbracket")) {
        result = false;
        break;
      }

      // Repeated commas mark an empty slot: one missing-type error is reported and all of the
      // commas are skipped.
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
        while (builder.getTokenType() == JSTokenTypes.COMMA) builder.advanceLexer();
      }

      // A trailing comma before ']' is allowed only when a subclass enables it; here "[A,]" falls
      // to parseType, which reports a missing type name on ']'.
      if (builder.getTokenType() == JSTokenTypes.RBRACKET && allowLastCommaInTupleType()) break;

      if (!parseType()) {
        result = false;
        break;
      }

      commaExpected = true;
    }

    if (!checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket")) {
      result = false;
    }
    marker.done(TypeScriptElementTypes.TUPLE_TYPE);
    return result;
  }

  /**
   * Hook for dialects; false keeps tuples without a trailing comma.
   */
  protected boolean allowLastCommaInTupleType() {
    return false;
  }

  /**
   * Returns true whenever the closing '}' is found, even if some members failed; member results
   * are not collected.
   */
  public boolean parseObjectType() {
    final PsiBuilder.Marker marker = builder.mark();
    assert builder.getTokenType() == JSTokenTypes.LBRACE;
    builder.advanceLexer();

    while (builder.getTokenType() != JSTokenTypes.RBRACE) {
      if (builder.eof()) {
        builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
        marker.done(TypeScriptElementTypes.OBJECT_TYPE);
        return false;
      }

      // In its error branch the member parser skips one token, so an unexpected token cannot stall
      // this loop.
      parseTypeMember();
    }

    builder.advanceLexer();
    marker.done(TypeScriptElementTypes.OBJECT_TYPE);
    return true;
  }

  private boolean parseTypeMember() {
    PsiBuilder.Marker typeMember = builder.mark();

    IElementType firstToken = builder.getTokenType();

    if (firstToken == JSTokenTypes.READONLY_KEYWORD) {
      IElementType type = builder.lookAhead(1);
      // 'readonly' followed by ',', ';', '(', ':', '?' or end of input is itself the member name,
      // not a modifier.
      if (type != null && type != JSTokenTypes.COMMA && type != JSTokenTypes.SEMICOLON && type != JSTokenTypes.LPAR &&
          type != JSTokenTypes.COLON && type != JSTokenTypes.QUEST) {
        // 'readonly' is first marked as an attribute list; if a line break follows, it rolls back
        // and 'readonly' is read as the member name.
        final PsiBuilder.Marker attrList = builder.mark();
        builder.advanceLexer();
        if (!hasSemanticLinefeedBefore(builder)) {
          attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);
          // The branch choice below must look at the token after the modifier, not at 'readonly'.
          firstToken = builder.getTokenType();
        }else {
          attrList.rollbackTo();
        }
      }
    }

    boolean result;

    // "(" or "<" starts a call signature and "new (" a construct signature; both close as
    // CALL_SIGNATURE.
    if (isFunctionHeaderStart(firstToken) || (firstToken == JSTokenTypes.NEW_KEYWORD && isFunctionHeaderStart(builder.lookAhead(1)))) {
      result = parseFunctionHeaderNoMarker(typeMember, JSStubElementTypes.CALL_SIGNATURE);
    }
    else if (JSKeywordSets.PROPERTY_NAMES.contains(firstToken)) {
      builder.advanceLexer();

      result = parseInterfaceSimplePropertyOrFunction(typeMember);
    }
    else if (firstToken == JSTokenTypes.LBRACKET) {
      if (isIndexSignatureProperty()) {
        // Returns at once, skipping the separator check below, because the index-signature parser
        // checks for ';' itself.
        return parseIndexSignatureNoMarker(typeMember);
      }

      ((ES6Parser)myJavaScriptParser).getExpressionParser().parsePropertyName();

      result = parseInterfaceSimplePropertyOrFunction(typeMember);
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.type.member"));
      // Skips the bad token and drops the marker so no member node is produced for it.
      builder.advanceLexer();
      typeMember.drop();
      result = false;
    }

    forceCheckForSemicolonOrComma();
    return result;
  }

  /**
   * Overridable so dialects can decide which tokens open a function header.
   */
  protected boolean isFunctionHeaderStart(final IElementType token) {
    return token == JSTokenTypes.LPAR || token == JSTokenTypes.LT;
  }

  private void forceCheckForSemicolonOrComma() {
    // A ';' is tried first, then a ','; an error is reported only if neither is there and no line
    // break precedes the next token.
    boolean checkForSemicolon = ((ES6Parser)myJavaScriptParser).getStatementParser().checkForSemicolon();
    if (!checkForSemicolon) {
      boolean checkForComma = checkForComma();

      if (!checkForComma && !hasSemanticLinefeedBefore(builder)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.newline.or.semicolon"));
      }
    }
  }

  private boolean checkForComma() {
    IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.COMMA) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }



  private boolean parseInterfaceSimplePropertyOrFunction(PsiBuilder.Marker typeMember) {
    return parseInterfaceSimplePropertyOrFunction(typeMember, builder, this);
  }

  /**
   * Static so it can be called with any builder and parser instance; the marker passed in must
   * already cover the member name.
   */
  public static boolean parseInterfaceSimplePropertyOrFunction(PsiBuilder.Marker typeMember,
                                                               PsiBuilder builder,
                                                               final TypeScriptPsiTypeParser<?> _this) {
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }

    boolean result;
    if (_this.isFunctionHeaderStart(builder.getTokenType())) {
      result = _this.parseFunctionHeaderNoMarker(typeMember, JSStubElementTypes.FUNCTION_SIGNATURE);
    }
    else {
      result = _this.tryParseType();
      // A property without ':' still gets a PROPERTY_SIGNATURE node, but tryParseType returns
      // false for it, so the member reports failure.
      typeMember.done(TypeScriptElementTypes.PROPERTY_SIGNATURE);
      // The left binder lets a doc comment before the member belong to this node.
      typeMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    }
    return result;
  }

  public boolean isIndexSignatureProperty() {
    final IElementType first = builder.getTokenType();
    if (first != JSTokenTypes.LBRACKET) return false;

    final IElementType second = builder.lookAhead(1);
    // Exactly "[", an identifier, then ":" marks an index signature; "[key]" or "[\"k\"]" instead
    // lead to a computed property name.
    if (!isIdentifierToken(second)) return false;
    final IElementType third = builder.lookAhead(2);
    return third == JSTokenTypes.COLON;
  }

  /**
   * The caller owns the marker; this skips an optional 'new', parses the parameters and an
   * optional return annotation, and closes the marker with the given type.
   */
  private boolean parseFunctionHeaderNoMarker(final PsiBuilder.Marker marker, final IElementType elementType) {
    if (builder.getTokenType() == JSTokenTypes.NEW_KEYWORD) {
      builder.advanceLexer();
    }
    assert isFunctionHeaderStart(builder.getTokenType());
    boolean result = !((ES6Parser)myJavaScriptParser).getFunctionParser().parseParameterList(false).hasErrors();
    result &= tryParseType();
    marker.done(elementType);
    return result;
  }

  public boolean parseIndexSignatureNoMarker(PsiBuilder.Marker marker) {
    return parseIndexSignatureNoMarker(marker, builder, (ES6Parser) myJavaScriptParser);
  }

  /**
   * Parses "[key: K]: V". Both annotations are optional through tryParseType, and the statement
   * parser checks the trailing ';'.
   */
  public static boolean parseIndexSignatureNoMarker(final PsiBuilder.Marker marker, final PsiBuilder builder, final ES6Parser parser) {
    assert builder.getTokenType() == JSTokenTypes.LBRACKET;
    builder.advanceLexer();
    parser.getFunctionParser().parseAttributesList();
    if (!parser.isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      // On these early exits the tokens already consumed stay in the tree without an
      // INDEX_SIGNATURE node.
      marker.drop();
      return false;
    }
    builder.advanceLexer();
    boolean result = parser.getTypeParser().tryParseType();
    if (builder.getTokenType() != JSTokenTypes.RBRACKET) {
      builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
      marker.drop();
      return false;
    }
    builder.advanceLexer();
    result &= parser.getTypeParser().tryParseType();
    parser.getStatementParser().forceCheckForSemicolon();
    marker.done(TypeScriptElementTypes.INDEX_SIGNATURE);
    marker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    return result;
  }

  public boolean isRegularTypeScript() {
    final DialectOptionHolder dialect = ((ES6Parser)myJavaScriptParser).getDialect();
    // With no dialect set the parser is treated as plain TypeScript; otherwise only a dialect
    // lacking the E4X feature counts.
    if (dialect == null) return true;
    return !dialect.hasFeature(JSLanguageFeature.E4X);
  }

  @Override
  public boolean tryParseTypeParameterList() {
    boolean result = true;
    // Without a leading '<' nothing is consumed and the result is true.
    if (builder.getTokenType() == JSTokenTypes.LT) {
      final PsiBuilder.Marker typeParameterList = builder.mark();
      builder.advanceLexer();
      boolean first = true;
      while (builder.getTokenType() != JSTokenTypes.GT && !builder.eof()) {
        if (!first) {
          // Every parameter after the first needs a comma; when it is missing the list marker is
          // dropped and the call fails.
          if (!checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.comma")) {
            typeParameterList.drop();
            return false;
          }
        }

        boolean typeParameterParsed = parseTypeParameter();

        result &= typeParameterParsed;

        // A failed parameter consumes no token, so one token is skipped here to keep the loop
        // moving.
        if (!typeParameterParsed) builder.advanceLexer();
        first = false;
      }
      // Consumes the closing '>' that ended the loop.
      builder.advanceLexer();
      typeParameterList.done(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
    }
    return result;
  }

  protected boolean parseTypeParameter() {
    // The error is reported without consuming, and the list parser then skips the token.
    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      return false;
    }

    final PsiBuilder.Marker typeParameter = builder.mark();
    builder.advanceLexer();

    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      builder.advanceLexer();
      // The constraint's result is ignored, so a named parameter always reports success.
      parseType();
    }
    typeParameter.done(TypeScriptElementTypes.TYPE_PARAMETER);
    return true;
  }
}
