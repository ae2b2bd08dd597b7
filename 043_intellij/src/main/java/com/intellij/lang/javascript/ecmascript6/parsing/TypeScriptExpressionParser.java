/*
 * Adds TypeScript syntax to the shared expression parser: type expressions and ': type'
 * annotations, '<T>x' assertions, 'as' casts, spread elements, generic type argument lists, and
 * arrow functions tried before plain assignments. All of it works on one PsiBuilder through
 * markers. A marker is opened, tokens are consumed, and then the marker is closed as a node with
 * done, wrapped with precede, discarded with drop, or undone with rollbackTo when a guess fails.
 * parseType is the entry point for types and recurses through function types, object types and
 * array suffixes; tryParseType reaches it only after a ':'. An ambiguous '<' in an expression is
 * parsed as type arguments on trial and rewound on failure, and separate '>' tokens are joined
 * back into '>=', '>>' and '>>>'.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;

public class TypeScriptExpressionParser extends ExpressionParser<TypeScriptParser> {
  TypeScriptExpressionParser(final TypeScriptParser parser) {
    super(parser);
  }

  /**
   * A unary expression, then each 'as' and type (or 'const') on its line, which wraps all parsed so far: "x as A as B" nests the
   * first as-expression inside the second.
   */
  @Override
  protected boolean parseUnaryExpression() {
    PsiBuilder.Marker expr = builder.mark();
    if (!parseUnaryExpressionInner()) {
      expr.drop();
      return false;
    }
    while (builder.getTokenType() == JSTokenTypes.AS_KEYWORD && !hasSemanticLinefeedBefore(builder)) {
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.CONST_KEYWORD) buildTokenElement(TypeScriptStubElementTypes.CONST_TYPE); else parseType();
      expr.done(JSElementTypes.TYPE_AS_EXPRESSION);
      // The new marker starts where the closed node starts, so a further 'as' builds a node that
      // contains this one.
      expr = expr.precede();
    }
    // One marker is still open at this point: the first one when no 'as' followed, otherwise the
    // last one preceded. Dropping it leaves no empty node.
    expr.drop();
    return true;
  }

  @Override
  protected boolean parseArgument() {
    // A spread is taken before the base argument parser sees the '...'. Object properties and
    // array elements below do the same.
    return builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT ? parseSpread() : super.parseArgument();
  }

  @Override
  protected void parseProperty() {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) parseSpread(); else super.parseProperty();
  }

  /** A property name, the '*' of a generator method, or a spread. */
  @Override
  protected boolean isPropertyStart(IElementType elementType) {
    return super.isPropertyStart(elementType) ||
           elementType == JSTokenTypes.DOT_DOT_DOT && builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT;
  }

  @Override
  protected boolean parseArrayElement(boolean first, Ref<IElementType> elementTypeRef) {
    return builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT ? parseSpread() : super.parseArrayElement(first, elementTypeRef);
  }

  /** '...' and the expression it spreads; true, as the '...' is taken. */
  private boolean parseSpread() {
    PsiBuilder.Marker spread = builder.mark();
    builder.advanceLexer();
    // A missing operand, as in 'f(...)', is reported, but the SPREAD_EXPRESSION is still closed.
    if (!parseAssignmentExpression(true, false)) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
    }
    spread.done(JSElementTypes.SPREAD_EXPRESSION);
    return true;
  }

  private boolean parseUnaryExpressionInner() {
    // A leading '<' in unary position is read as a type assertion, e.g. <Foo>x, not as a
    // comparison; where the dialect has markup (TSX) it opens a tag instead.
    if (builder.getTokenType() == JSTokenTypes.LT && !myJavaScriptParser.isXmlAllowed()) {
      PsiBuilder.Marker expr = builder.mark();

      builder.advanceLexer();

      parseType();

      if (builder.getTokenType() != JSTokenTypes.GT) {
        builder.error(JSBundle.message("javascript.parser.message.expected.gt"));
      } else {
        builder.advanceLexer();
      }

      // The operand goes through the overriding parseUnaryExpression, so '<A><B>x' nests two
      // assertions, and in '<A>x as B' the 'as' binds to x inside the assertion.
      if (!parseUnaryExpression()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }

      // A missing '>' or operand leaves an error, yet the TYPE_ASSERTION node is still built and
      // true is returned.
      expr.done(JSElementTypes.TYPE_ASSERTION);
      return true;
    }

    return super.parseUnaryExpression();
  }

  @Override
  public boolean parseType() {
    IElementType type = builder.getTokenType();
    boolean result;

    // typeMarker opens before the whole type so that array suffixes can wrap it after the branches
    // below.
    PsiBuilder.Marker typeMarker = builder.mark();
    // '(', 'new' and '<' each start a function type, as in '(a: T) => R', 'new () => R' and
    // '<T>(x: T) => T'.
    if (type == JSTokenTypes.LPAR || type == JSTokenTypes.NEW_KEYWORD || type == JSTokenTypes.LT) {
      result = parseFunctionType();
    } else if (type == JSTokenTypes.LBRACE) {
      result = parseObjectType();
    } else if (type == JSTokenTypes.VOID_KEYWORD || type == JSTokenTypes.ANY_KEYWORD) {
      PsiBuilder.Marker singleType = builder.mark();
      builder.advanceLexer();
      singleType.done(JSElementTypes.SINGLE_TYPE);
      result = true;
    }  else if (type == JSTokenTypes.TYPEOF_KEYWORD) {
      PsiBuilder.Marker singleType = builder.mark();
      builder.advanceLexer();
      // 'typeof' is followed by an expression, not a type, e.g. 'typeof obj'.
      if (!parseUnaryExpression()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      singleType.done(JSElementTypes.TYPEOF_TYPE);
      result = true;
    } else if (isIdentifierToken(type)) {
      PsiBuilder.Marker singleType = builder.mark();
      result = myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
      singleType.done(JSElementTypes.SINGLE_TYPE);
    } else if (JSTokenTypes.STRING_LITERALS.contains(type)) {
      myJavaScriptParser.getExpressionParser().buildTokenElement(JSElementTypes.STRING_LITERAL_TYPE);
      result = true;
    } else {
      // Nothing is consumed here; the error sits on the current token, and array suffixes are
      // still checked below.
      builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
      result = false;
    }

    // Each '[]' pair wraps everything parsed so far, so 'string[][]' gives
    // ARRAY_TYPE(ARRAY_TYPE(SINGLE_TYPE)). A '[' with no ']' after it reports an error, sets false
    // and stops, leaving the '[' consumed.
    while (builder.getTokenType() == JSTokenTypes.LBRACKET) {
      builder.advanceLexer();
      if (builder.getTokenType() != JSTokenTypes.RBRACKET) {
        builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
        result = false;
        break;
      }
      builder.advanceLexer();
      typeMarker.done(JSElementTypes.ARRAY_TYPE);
      typeMarker = typeMarker.precede();
    }
    // The marker left open after the loop is discarded, so a type with no suffix gets no
    // ARRAY_TYPE node.
    typeMarker.drop();

    return result;
  }

  private boolean parseFunctionType() {
    PsiBuilder.Marker marker = builder.mark();
    if (builder.getTokenType() == JSTokenTypes.NEW_KEYWORD) {
      builder.advanceLexer();
    }

    // The parameter list may begin with a '<...>' type parameter list, which the function parser
    // reads first.
    boolean result = !myJavaScriptParser.getFunctionParser().parseParameterList(true).hasErrors();
    // The return type is optional here; without '=>' or ':' the FUNCTION_TYPE holds only the
    // parameters, and result reflects them alone.
    if (builder.getTokenType() == JSTokenTypes.EQGT || builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();

      result &= myJavaScriptParser.getExpressionParser().parseType();
    }
    marker.done(JSStubElementTypes.FUNCTION_TYPE);
    return result;
  }

  public boolean parseObjectType() {
    PsiBuilder.Marker marker = builder.mark();
    // Callers must be positioned on '{'.
    assert builder.getTokenType() == JSTokenTypes.LBRACE;
    builder.advanceLexer();

    // parseTypeMember skips any token it does not recognise, so a stray token cannot stall this
    // loop.
    while (builder.getTokenType() != JSTokenTypes.RBRACE) {
      if (builder.eof()) {
        builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
        // At end of input the OBJECT_TYPE is still closed over what was read, and false is
        // returned.
        marker.done(JSElementTypes.OBJECT_TYPE);
        return false;
      }

      parseTypeMember();
    }

    builder.advanceLexer(); // }
    marker.done(JSElementTypes.OBJECT_TYPE);
    return true;
  }

  private boolean parseTypeMember() {
    PsiBuilder.Marker typeMember = builder.mark();
    boolean result;
    IElementType firstToken = builder.getTokenType();
    // A call signature has no name, e.g. '(x: T): R', 'new (x): R' or '<T>(x: T): T'.
    if (firstToken == JSTokenTypes.LPAR ||
        firstToken == JSTokenTypes.NEW_KEYWORD ||
        firstToken == JSTokenTypes.LT) {
      result = parseFunctionHeaderNoMarker(typeMember, JSStubElementTypes.CALL_SIGNATURE);
    } else if (JSTokenTypes.TS_PROPERTY_NAME_TOKENS_SET.contains(firstToken)) {
      builder.advanceLexer();

      // Optional member mark, as in 'name?: string' or 'm?(): void'.
      if (builder.getTokenType() == JSTokenTypes.QUEST) {
        builder.advanceLexer();
      }

      if (builder.getTokenType() == JSTokenTypes.LPAR || builder.getTokenType() == JSTokenTypes.LT) {
        result = parseFunctionHeaderNoMarker(typeMember, JSStubElementTypes.FUNCTION_SIGNATURE);
      } else {
        // With no ':' after the name, as in a bare 'x;', tryParseType consumes nothing and returns
        // false, but a PROPERTY_SIGNATURE is still built.
        result = tryParseType();
        typeMember.done(JSElementTypes.PROPERTY_SIGNATURE);
        // A doc comment before the member is bound into the PROPERTY_SIGNATURE; nothing after it
        // is.
        typeMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
      }
    } else if (firstToken == JSTokenTypes.LBRACKET) {
      result = parseIndexSignatureNoMarker(typeMember);
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      // Skipping the bad token keeps parseObjectType's loop moving; the member marker is dropped,
      // so no node is made.
      builder.advanceLexer();
      typeMember.drop();
      result = false;
    }
    // The semicolon check runs after every member kind, failed ones included.
    myJavaScriptParser.getStatementParser().forceCheckForSemicolon();
    return result;
  }

  private boolean parseFunctionHeaderNoMarker(PsiBuilder.Marker marker, final IElementType elementType) {
    if (builder.getTokenType() == JSTokenTypes.NEW_KEYWORD) {
      builder.advanceLexer();
    }

    // In member signatures the return type can only follow ':', because tryParseType does not
    // accept '=>'.
    boolean result = !myJavaScriptParser.getFunctionParser().parseParameterList(false).hasErrors();
    result &= tryParseType();
    marker.done(elementType);
    return result;
  }

  /**
   * Reads an index signature such as '[key: string]: number': the '[', optional modifiers, a name
   * with its ': type', the ']', and the value type.
   */
  private boolean parseIndexSignatureNoMarker(PsiBuilder.Marker marker) {
    assert builder.getTokenType() == JSTokenTypes.LBRACKET;
    builder.advanceLexer();
    myJavaScriptParser.getFunctionParser().parseAttributesList();

    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      // On a missing name or ']', the marker is dropped, so the tokens already read stay in the
      // tree without an INDEX_SIGNATURE node.
      marker.drop();
      return false;
    }

    builder.advanceLexer();

    boolean result = tryParseType();
    if (builder.getTokenType() != JSTokenTypes.RBRACKET) {
      builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
      marker.drop();
      return false;
    }
    builder.advanceLexer();

    result &= tryParseType();
    marker.done(JSElementTypes.INDEX_SIGNATURE);
    return result;
  }

  @Override
  public boolean parsePrimaryExpression() {
    if (builder.getTokenType() == JSTokenTypes.LPAR) {
      parseParenthesizedExpression();

      // A '<' right after '(expr)' is tried as type arguments with revert on. In '(a) < b;', b
      // parses as a type, the ';' fails the comma check, and everything rewinds to the '<'. The
      // result is not used.
      if (builder.getTokenType() == JSTokenTypes.LT) {
        tryParseTypeArgumentList(true);
      }
      return true;
    } else {
      return super.parsePrimaryExpression();
    }
  }

  /**
   * Reads '<' type {',' type} '>'. With revert set, a missing ',' or '>' rewinds to before the '<'
   * and returns false. Without revert, a missing ',' drops the list marker and returns false with
   * the tokens already consumed, and a missing '>' reports an error but still closes
   * TYPE_ARGUMENT_LIST. With no '<' at all, the method returns true.
   */
  private boolean tryParseTypeArgumentList(final boolean revert) {
    boolean result = true;
    if (builder.getTokenType() == JSTokenTypes.LT) {
      PsiBuilder.Marker typeArgumentList = builder.mark();
      builder.advanceLexer();

      boolean first = true;
      while (builder.getTokenType() != JSTokenTypes.GT && !builder.eof()) {
        if (!first) {
          if (!checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.comma")) {
            if (revert) {
              typeArgumentList.rollbackTo();
            } else {
              typeArgumentList.drop();
            }
            return false;
          }
        }

        result &= myJavaScriptParser.getExpressionParser().parseType();
        first = false;
      }

      if (builder.getTokenType() != JSTokenTypes.GT) {
        if (revert) {
          typeArgumentList.rollbackTo();
          return false;
        }
        builder.error(JSBundle.message("javascript.parser.message.expected.gt"));
        result = false;
      } else {
        builder.advanceLexer();
      }

      typeArgumentList.done(JSElementTypes.TYPE_ARGUMENT_LIST);
    }
    return result;
  }

  @Override
  protected boolean parseQualifiedTypeNameTail(final PsiBuilder.Marker expr) {
    // The qualified-name marker is dropped, not closed. In a type position, a following '<' is
    // parsed as type arguments without revert, so errors are kept, e.g. 'Map<string, number>'.
    expr.drop();

    if (builder.getTokenType() == JSTokenTypes.LT) {
      return tryParseTypeArgumentList(false);
    }
    return true;
  }

  @Override
  protected boolean parseDialectSpecificMemberExpressionPart() {
    // A '<' in a member expression, as in 'f<T>(x)', is kept as type arguments only if the whole
    // list parses; otherwise it is rewound and false is returned.
    return builder.getTokenType() == JSTokenTypes.LT && tryParseTypeArgumentList(true);
  }

  @Override
  protected boolean parseAssignmentExpression(boolean allowIn, boolean withinObjectLiteral) {
    // Every assignment expression that starts with '(' or an identifier is first tried as an arrow
    // function, e.g. '(a, b) => a + b' or 'x => x'. On failure, rollbackTo restores all tokens and
    // the base parser starts over from the same place.
    if (builder.getTokenType() == JSTokenTypes.LPAR || isIdentifierToken(builder.getTokenType())) {
      PsiBuilder.Marker arrowFunction = builder.mark();
      if (myJavaScriptParser.getFunctionParser().parseArrowFunctionNoMarker(arrowFunction)) {
        return true;
      }
      arrowFunction.rollbackTo();
    }
    return super.parseAssignmentExpression(allowIn, withinObjectLiteral);
  }

  @Override
  protected IElementType getNewExpressionElementType() {
    return JSElementTypes.TYPESCRIPT_NEW_EXPRESSION;
  }

  @Override
  public boolean tryParseType() {
    // Without a ':' nothing is consumed and false is returned.
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();
      return parseType();
    }
    return false;
  }

  @Override
  protected boolean advanceIfRelationalOperation(final boolean allowIn) {
    // A '>' followed by '=' is collapsed into a single GE token, so the base relational parser
    // sees one '>=' operator.
    if (builder.getTokenType() == JSTokenTypes.GT && builder.lookAhead(1) == JSTokenTypes.EQ) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      builder.advanceLexer();
      marker.collapse(JSTokenTypes.GE);
      return true;
    }
    return super.advanceIfRelationalOperation(allowIn);
  }

  @Override
  protected boolean advanceIfShiftOperation() {
    // rawLookup(1) reads the very next raw token, so the first two '>' must be adjacent to form a
    // shift. A third '>' makes GTGTGT, otherwise the pair becomes GTGT; 'a >>> 2' collapses three
    // tokens into one.
    if (builder.getTokenType() == JSTokenTypes.GT && builder.rawLookup(1) == JSTokenTypes.GT) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.GT) {
        builder.advanceLexer();
        marker.collapse(JSTokenTypes.GTGTGT);
      } else {
        marker.collapse(JSTokenTypes.GTGT);
      }
      return true;
    }
    return super.advanceIfShiftOperation();
  }

}
