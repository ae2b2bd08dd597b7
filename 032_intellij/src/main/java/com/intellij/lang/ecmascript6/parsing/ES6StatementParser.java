/*
 * Parses ECMAScript 6 class bodies and extends-list entries on top of the generic statement
 * parser. parseClassMember wraps each member in one marker, gathers decorators and modifiers into
 * an attribute list, and then dispatches to a mixin, variable, named-member or error branch. Named
 * members become either functions or fields, depending on the token after the name. Generator
 * state is pushed on the shared function parser before a member's function is parsed and popped
 * after it, so each push is paired with a pop. The async modifier is passed on through builder
 * user data.
 */
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * @noinspection HardCodedStringLiteral
 */
public class ES6StatementParser<P extends ES6Parser<?, ?, ?, ?>> extends StatementParser<P> {
  public ES6StatementParser(P javaScriptParser) {
    super(javaScriptParser);
  }

  @Override
  protected void parseClassMember() {
    // The member marker is either completed with the member's element type or dropped.
    PsiBuilder.Marker classMember = builder.mark();
    // The start offset lets the assertion at the end confirm that the lexer moved, so a loop over
    // the class body cannot stall.
    int classMemberOffset = builder.getCurrentOffset();

    // A stray semicolon becomes an empty statement rather than a member.
    if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
      classMember.drop();
      parseEmptyStatement();
      return;
    }

    // A const member is parsed as a variable statement that uses the member marker as its node;
    // this return happens before any generator flag is pushed.
    if (builder.getTokenType() == JSTokenTypes.CONST_KEYWORD) {
      parseVarStatementNoMarker(false, classMember);
      return;
    }

    boolean lexerAdvanced = false;
    // The attribute list covers decorators and modifiers and is completed even when it is empty.
    PsiBuilder.Marker attrList = builder.mark();

    ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).tryParseES7Decorators();

    // A modifier is consumed only when the next token can continue the modifiers or start a name;
    // otherwise the keyword stays in place and is parsed as the member name itself. The accepted
    // order is visibility, static, star, then async.
    if ((builder.getTokenType() == JSTokenTypes.PRIVATE_KEYWORD || builder.getTokenType() == JSTokenTypes.PUBLIC_KEYWORD) &&
        isAttributeListPartOrMethodNameStart(builder.lookAhead(1))) {
      builder.advanceLexer();
      lexerAdvanced = true;
    }
    if (builder.getTokenType() == JSTokenTypes.STATIC_KEYWORD && isAttributeListPartOrMethodNameStart(builder.lookAhead(1))) {
      builder.advanceLexer();
      lexerAdvanced = true;
    }
    // This flag is pushed for the whole member and popped after the dispatch below.
    boolean isGenerator = false;
    if (builder.getTokenType() == JSTokenTypes.MULT && isAttributeListPartOrMethodNameStart(builder.lookAhead(1))) {
      builder.advanceLexer();
      lexerAdvanced = true;
      isGenerator = true;
    }
    ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).putIsGenerator(isGenerator);

    if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && isAttributeListPartOrMethodNameStart(builder.lookAhead(1))) {
      builder.advanceLexer();
      lexerAdvanced = true;
      // Async is recorded in builder user data instead of a local, so the function parser can read
      // it later.
      builder.putUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
    }
    // The attribute list is closed before the member kind is known, so it always precedes the
    // member's name.
    attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);

    final IElementType nextToken = builder.getTokenType();

    if (nextToken == JSTokenTypes.MIXIN_KEYWORD && isIdentifierToken(builder.lookAhead(1))) {
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
        myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
      }
      forceCheckForSemicolon();
      classMember.done(JSElementTypes.MIXIN_STATEMENT);
    }
    else if (nextToken == JSTokenTypes.VAR_KEYWORD) {
      parseVarStatementNoMarker(false, classMember);
    }
    else if (isNamedClassMemberStart()) {
      parseNamedClassMember(classMember);
    }
    else {
      // If a modifier was already consumed, progress is made, so the lexer advances only when
      // nothing was consumed; this keeps the offset assertion true.
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      if (!lexerAdvanced) {
        builder.advanceLexer();
      }
      classMember.drop();
    }
    ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).popIsGenerator();
    assert builder.getCurrentOffset() > classMemberOffset;
  }

  protected boolean isNamedClassMemberStart() {
    final IElementType nextToken = builder.getTokenType();
    return nextToken == JSTokenTypes.GET_KEYWORD ||
           nextToken == JSTokenTypes.SET_KEYWORD ||
           (nextToken == JSTokenTypes.MULT &&
            myJavaScriptParser.getExpressionParser().isPropertyNameStart(builder.lookAhead(1))) ||
           myJavaScriptParser.getExpressionParser().isPropertyNameStart(nextToken);
  }

  /**
   * The token after the name decides the kind: an opening parenthesis or less-than sign gives a
   * method, and anything else gives a field.
   */
  protected void parseNamedClassMember(@NotNull PsiBuilder.Marker classMember) {
    IElementType lookahead = builder.lookAhead(1);
    final PsiBuilder.Marker mark = builder.mark();

    boolean skipName = false;
    final IElementType nextToken = builder.getTokenType();
    // A computed name such as [Symbol.iterator] is parsed first; the lookahead then becomes the
    // token after the closing bracket, and the name is not parsed again.
    if (nextToken == JSTokenTypes.LBRACKET) {
      myJavaScriptParser.getExpressionParser().parsePropertyName();
      skipName = true;
      lookahead = builder.getTokenType();
    }
    else {
      // get, set or * followed by a name gives an accessor or generator method; only * is consumed
      // here, and get or set is left for the function parser.
      if ((nextToken == JSTokenTypes.GET_KEYWORD || nextToken == JSTokenTypes.SET_KEYWORD || nextToken == JSTokenTypes.MULT) &&
          myJavaScriptParser.getExpressionParser().isPropertyNameStart(builder.lookAhead(1))) {
        boolean isGenerator = false;
        if (nextToken == JSTokenTypes.MULT) {
          builder.advanceLexer();
          isGenerator = true;
        }
        // The inner mark is dropped because the member marker itself becomes the function node.
        mark.drop();
        ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).putIsGenerator(isGenerator);
        parseMemberFunction(classMember, false);
        ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).popIsGenerator();
        return;
      }
    }
    if (JSTokenTypes.LPAR == lookahead || JSTokenTypes.LT == lookahead) {
      mark.drop();
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).putIsGenerator(false);
      parseMemberFunction(classMember, skipName);
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).popIsGenerator();
    }
    else {
      // For a field such as x: number = 1;, the inner mark becomes the field node nested inside a
      // variable statement built from the member marker.
      parseMemberVariable(mark, skipName);
      forceCheckForSemicolon();
      classMember.done(JSStubElementTypes.VAR_STATEMENT);
      // The left binder attaches a preceding doc comment to the member.
      classMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    }
  }

  /**
   * The method is parsed as its name (unless already parsed), its parameter list, an optional
   * type, then a body or the suffix check.
   */
  protected void parseMemberFunction(PsiBuilder.Marker classMember, boolean skipName) {
    if (!skipName) {
      final boolean nameParsed = ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseFunctionName(true, FunctionParser.Context.PROPERTY);
      if (!nameParsed) {
        builder.error(JSBundle.message("javascript.parser.message.expected.function.name"));
      }
    }
    final ES6FunctionParser functionParser = (ES6FunctionParser)myJavaScriptParser.getFunctionParser();
    functionParser.parseParameterList(false);
    myJavaScriptParser.getTypeParser().tryParseType();
    if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      ((ES6StatementParser<?>)myJavaScriptParser.getStatementParser()).parseFunctionBody();
    }
    else {
      // Without a body, the member must end with a semicolon; subclasses can change this by
      // overriding checkMemberFunctionSuffix.
      checkMemberFunctionSuffix();
    }
    checkForSemicolon();
    classMember.done(functionParser.getFunctionDeclarationElementType());
    classMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  protected void checkMemberFunctionSuffix() {
    checkMatches(builder, JSTokenTypes.SEMICOLON, "javascript.parser.message.expected.lbrace.or.semicolon");
  }

  protected void parseMemberVariable(PsiBuilder.Marker fieldMarker, boolean skipName) {
    if (!skipName) {
      myJavaScriptParser.getExpressionParser().parsePropertyName();
    }
    myJavaScriptParser.getTypeParser().tryParseType();

    // An initializer is parsed only when an equals sign follows the name and type.
    if (builder.getTokenType() == JSTokenTypes.EQ) {
      parseVariableInitializer(false);
    }

    fieldMarker.done(getFieldElementType());
    fieldMarker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  /**
   * Parses one extends-list entry, such as Base<T>, as a left-hand-side expression followed by
   * optional type arguments. On failure the marker is dropped and false is returned to the caller.
   */
  @Override
  protected boolean parseReferenceListMember() {
    final PsiBuilder.Marker refMember = builder.mark();
    final ES6ExpressionParser expressionParser = (ES6ExpressionParser)myJavaScriptParser.getExpressionParser();
    final boolean result = expressionParser.parseLeftHandSideExpression(false);
    if (result) {
      expressionParser.tryParseTypeArgumentList(true, getTypeArgumentsListElementType());
      refMember.done(JSStubElementTypes.EXTENDS_LIST_MEMBER);
    }
    else {
      refMember.drop();
    }
    return result;
  }

  protected IElementType getTypeArgumentsListElementType() {
    return ES6ElementTypes.TYPE_ARGUMENT_LIST;
  }

  public static boolean isAttributeListPartOrMethodNameStart(IElementType token) {
    return JSKeywordSets.PROPERTY_NAMES.contains(token) || token == JSTokenTypes.MULT || token == JSTokenTypes.LBRACKET;
  }

  @Override
  protected boolean hasAttributeModifiers() {
    // The @ sign of a decorator also counts as starting attribute modifiers.
    return JSTokenTypes.AT == builder.getTokenType() || super.hasAttributeModifiers();
  }

  @Override
  protected boolean isModifier(IElementType tt) {
    // async counts as a modifier only directly before the function keyword, so async followed by
    // anything else is not treated as a modifier here.
    if (tt == JSTokenTypes.ASYNC_KEYWORD) {
      return builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD;
    }
    else return super.isModifier(tt);
  }
}
