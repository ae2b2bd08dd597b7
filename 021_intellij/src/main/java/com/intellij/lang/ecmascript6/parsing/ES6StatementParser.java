/*
 * Parses the members of an ES6 class body and the members of its extends list, building PSI
 * markers for methods, fields and mixin statements. parseClassMember skips a lone semicolon,
 * parses modifiers, then picks a mixin statement, a named member or an error.
 * parseNamedClassMember decides between method and field by looking at the token that follows the
 * name. The function parser's generator flag is state shared with other parsing code, so it is
 * saved before a member is parsed and restored afterwards. Protected hooks let subclasses change
 * modifiers, name parsing, suffix checks and element types.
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
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructureLeaf;
import com.intellij.lang.javascript.parsing.modifiers.JSOneOfModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSOrderedModifiersStructure;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.psi.tree.IElementType;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class ES6StatementParser <P extends ES6Parser<?, ?, ?, ?>> extends StatementParser<P> {

  public ES6StatementParser(P parser) { super(parser); }


  /**
   * Combines a one-of choice between private and public with single leaves for static, `*`
   * (generator) and async, all inside an ordered structure.
   */
  private static final JSModifiersStructure CLASS_MEMBER_MODIFIERS_STRUCTURE = new JSOrderedModifiersStructure(
    new JSOneOfModifiersStructure(JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PUBLIC_KEYWORD),
    new JSModifiersStructureLeaf(JSTokenTypes.STATIC_KEYWORD),
    new JSModifiersStructureLeaf(JSTokenTypes.MULT), // generator
    new JSModifiersStructureLeaf(JSTokenTypes.ASYNC_KEYWORD)
  );

  /**
   * Passed to parseModifiers together with the structure; true when the current token can begin a
   * member name: a property-name token, `*`, or `[` for a computed name.
   */
  private static final Predicate<PsiBuilder> IS_MEMBER_NAME_START = (builder) -> {
    IElementType token = builder.getTokenType();
    return JSKeywordSets.PROPERTY_NAMES.contains(token) || token == JSTokenTypes.MULT || token == JSTokenTypes.LBRACKET;
  };

  @Override
  protected void parseClassMember() {
    final PsiBuilder.Marker classMember = builder.mark();
    // Recorded so the closing assert can check that this call consumed at least one token.
    final int classMemberOffset = builder.getCurrentOffset();

    // A lone `;` between members becomes an empty statement rather than a member, so the member
    // marker is dropped first.
    if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
      classMember.drop();
      parseEmptyStatement();
      return;
    }

    // Restored after the member is parsed, so a generator flag set while parsing this member does
    // not carry into the following members.
    final boolean wasGenerator = ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).isGeneratorContext();
    final boolean lexerAdvanced = parseClassMemberModifiers();
    IElementType nextToken = builder.getTokenType();

    // `mixin` acts as a keyword only when an identifier-like token follows it, so `mixin Foo;`
    // becomes a MIXIN_STATEMENT holding a reference to Foo. Otherwise `mixin` goes on to the
    // named-member check.
    if (nextToken == JSTokenTypes.MIXIN_KEYWORD && isIdentifierToken(builder.lookAhead(1))) {
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
        myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
      }
      forceCheckForSemicolon();
      classMember.done(JSElementTypes.MIXIN_STATEMENT);
    } else if (isNamedClassMemberStart()) {
      parseNamedClassMember(classMember);
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      // When the modifiers consumed nothing, skipping the bad token keeps the offset moving, so
      // the assert below still holds.
      if (!lexerAdvanced) builder.advanceLexer();
      classMember.drop();
    }

    ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).setIsGenerator(wasGenerator);
    assert builder.getCurrentOffset() > classMemberOffset;
  }

  /**
   * Parses class member modifiers. Sub classes may override this method in case,
   * when names, positions and order of method modifiers are different.
   *
   * @return `true` if lexer has advanced, `false` otherwise.
   */
  protected boolean parseClassMemberModifiers() {
    return myJavaScriptParser.parseModifiers(CLASS_MEMBER_MODIFIERS_STRUCTURE, false, IS_MEMBER_NAME_START);
  }

  /**
   * @return {@code true} when we can start parsing class member with {@link #parseNamedClassMember(PsiBuilder.Marker)},
   *         {@code false} otherwise.
   */
  protected boolean isNamedClassMemberStart() {
    final IElementType nextToken = builder.getTokenType();

    // `&&` binds tighter than `||`, so this reads: get, set, `*` followed by a property-name
    // start, or the current token itself a property-name start.
    return nextToken == JSTokenTypes.GET_KEYWORD || nextToken == JSTokenTypes.SET_KEYWORD
           ||nextToken == JSTokenTypes.MULT &&
           ((ES6ExpressionParser)myJavaScriptParser.getExpressionParser()).isPropertyNameStart(builder.lookAhead(1))
           || ((ES6ExpressionParser)myJavaScriptParser.getExpressionParser()).isPropertyNameStart(nextToken);
  }

  protected void parseNamedClassMember(@NotNull final PsiBuilder.Marker classMember) {
    // Holds the token after the name's first token; for `foo(` this is LPAR, which later selects
    // method parsing.
    IElementType lookahead = builder.lookAhead(1);
    final PsiBuilder.Marker mark = builder.mark();
    boolean skipName = false;

    final IElementType nextToken = builder.getTokenType();
    // A computed name such as `[key]` is parsed here. lookahead is then re-read as the token after
    // `]`, and skipName stops the name from being parsed a second time.
    if (nextToken == JSTokenTypes.LBRACKET) {
      parseMemberPropertyWithBrackets();
      skipName = true;
      lookahead = builder.getTokenType();
    }
    else if (((nextToken == JSTokenTypes.GET_KEYWORD || nextToken == JSTokenTypes.SET_KEYWORD || nextToken == JSTokenTypes.MULT) &&
              ((ES6ExpressionParser)myJavaScriptParser.getExpressionParser()).isPropertyNameStart(builder.lookAhead(1)))) {
      // Covers get/set accessors and `*` generators. For get/set no token is consumed here, so the
      // keyword is still the current token when parseMemberFunction parses the name.
      boolean isGenerator = false;

      if (nextToken == JSTokenTypes.MULT) {
        builder.advanceLexer();
        isGenerator = true;

        // lookahead still holds the token after `*`, so `*[expr]()` takes the computed-name path.
        if (lookahead == JSTokenTypes.LBRACKET) {
          parseMemberPropertyWithBrackets();
          skipName = true;
        }
      }

      // Methods use classMember alone, so the inner name marker is dropped.
      mark.drop();
      final boolean wasGenerator = ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).isGeneratorContext();
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).setIsGenerator(isGenerator);
      parseMemberFunction(classMember, skipName);
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).setIsGenerator(wasGenerator);

      return;
    }

    // `foo(` or `foo<T>(` makes a method; anything else, such as `foo = 1;` or `foo: number;`, is
    // parsed as a field.
    if (isPossibleMemberFunctionStart(lookahead)) {
      mark.drop();

      // A plain method is not a generator, so the flag is cleared even when the surrounding
      // context had it set.
      final boolean wasGenerator = ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).isGeneratorContext();
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).setIsGenerator(false);
      parseMemberFunction(classMember, skipName);
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).setIsGenerator(wasGenerator);
    } else {
      // mark, opened before the name, becomes the field node nested inside the field statement
      // that classMember closes.
      parseMemberVariable(mark, skipName);

      forceCheckForSemicolon();
      classMember.done(getFieldStatementElementType());
      // Binds a leading doc comment to the member's node.
      classMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    }
  }

  protected JSStubElementType<JSVarStatementStub, JSVarStatement> getFieldStatementElementType() {
    return ES6ElementTypes.FIELD_STATEMENT;
  }

  protected void parseMemberPropertyWithBrackets() {
    ((ES6ExpressionParser)myJavaScriptParser.getExpressionParser()).parsePropertyName();
  }

  protected boolean isPossibleMemberFunctionStart(IElementType lookahead) {
    return JSTokenTypes.LPAR == lookahead || JSTokenTypes.LT == lookahead;
  }

  /**
   * Parses the name unless it was already consumed, then the parameter list and an optional return
   * type. It then expects either a braced body or the suffix that checkMemberFunctionSuffix
   * requires.
   */
  protected void parseMemberFunction(final PsiBuilder.Marker classMember, boolean skipName) {
    if (!skipName) {
      parserMemberFunctionName();
    }

    final ES6FunctionParser functionParser = (ES6FunctionParser)myJavaScriptParser.getFunctionParser();
    functionParser.parseParameterList(false);

    myJavaScriptParser.getTypeParser().tryParseType();
    if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      ((ES6StatementParser)myJavaScriptParser.getStatementParser()).parseFunctionBody();
    } else {
      checkMemberFunctionSuffix();
    }

    checkForSemicolon();

    classMember.done(functionParser.getFunctionDeclarationElementType());
    classMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }


  /**
   * On failure the error is reported but no token is consumed; parseMemberFunction ignores the
   * result.
   */
  protected boolean parserMemberFunctionName() {
    boolean nameParsed = ((ES6FunctionParser)myJavaScriptParser.getFunctionParser())
      .parseFunctionName(true, FunctionParser.Context.PROPERTY);

    if (!nameParsed) {
      builder.error(JSBundle.message("javascript.parser.message.expected.function.name"));
      return false;
    }
    return true;
  }

  protected void checkMemberFunctionSuffix() {
    // By the time this runs, LBRACE has been ruled out, so only a semicolon can end a bodyless
    // signature; the message names both choices.
    checkMatches(builder, JSTokenTypes.SEMICOLON, "javascript.parser.message.expected.lbrace.or.semicolon");
  }

  protected void parseMemberVariable(final PsiBuilder.Marker fieldMarker, boolean skipName) {
    if (!skipName) {
      parseMemberVariableName();
    }

    // An optional type annotation comes first; an initializer is parsed only when `=` follows, so
    // `x;` yields a field with neither.
    myJavaScriptParser.getTypeParser().tryParseType();

    if (builder.getTokenType() == JSTokenTypes.EQ) {
      parseVariableInitializer(false);
    }

    fieldMarker.done(getFieldElementType());
    fieldMarker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  protected void parseMemberVariableName() {
    ((ES6ExpressionParser)myJavaScriptParser.getExpressionParser()).parsePropertyName();
  }


  @Override
  protected boolean parseReferenceListMember() {
    // Parses one entry such as `Base<T>`: a left-hand-side expression followed by optional type
    // arguments. On failure the marker is dropped so no empty node is left.
    final PsiBuilder.Marker refMember = builder.mark();

    final ES6ExpressionParser expressionParser = (ES6ExpressionParser)myJavaScriptParser.getExpressionParser();
    final boolean result = expressionParser.parseLeftHandSideExpression(false);
    if (result) {
      myJavaScriptParser.getTypeParser().tryParseTypeArgumentList(true, true);
      refMember.done(JSStubElementTypes.EXTENDS_LIST_MEMBER);
    } else {
      refMember.drop();
    }
    return result;
  }

  /**
   * Applies the same test as IS_MEMBER_NAME_START, for callers that hold a token rather than a
   * builder.
   */
  public static boolean isAttributeListPartOrMethodNameStart(IElementType token) {
    return JSKeywordSets.PROPERTY_NAMES.contains(token) || token == JSTokenTypes.MULT || token == JSTokenTypes.LBRACKET;
  }


  @Override
  protected boolean hasAttributeModifiers() {
    // An `@` decorator also counts as an attribute modifier.
    return JSTokenTypes.AT == builder.getTokenType() || super.hasAttributeModifiers();
  }

  @Override
  protected boolean isModifier(IElementType token) {
    // `async` counts as a modifier only directly before `function`; anywhere else it is not taken
    // as one.
    if (token == JSTokenTypes.ASYNC_KEYWORD) return builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD;
    return super.isModifier(token);
  }

  @Override
  public IElementType getFieldElementType() {
    return ES6ElementTypes.FIELD;
  }
}
