/*
 * Extends the shared statement parser with TypeScript statements: import-equals, enum, export
 * assignment, module and interface, plus static interface and type-alias routines that any
 * ES6-based dialect parser can call. doParseStatement picks a branch from the current token and
 * the next one, and otherwise falls back to the base parser. The NoMarker methods receive a marker
 * that is already started, either from startAttributeListOwner or from the base parser through
 * parseDialectSpecificSourceElements and parseClassOrInterfaceNoMarker. They close it with a
 * TypeScript element type, or drop it when no name follows the keyword. All steps share one
 * PsiBuilder, whose user data carries the method-emptiness value that module parsing swaps and
 * restores.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptStatementParser extends StatementParser<TypeScriptParser> {
  TypeScriptStatementParser(final TypeScriptParser parser) {
    super(parser);
  }

  /**
   * A keyword only starts a TypeScript statement when an identifier follows it, so `module.exports
   * = x` or `interface = 1` still goes to the base parser. Only `export` directly followed by `=`
   * is an export assignment; every other export form falls through as well.
   */
  protected void doParseStatement(boolean canHaveClasses) {
    final IElementType firstToken = builder.getTokenType();
    final IElementType lookahead = builder.lookAhead(1);

    if (firstToken == JSTokenTypes.IMPORT_KEYWORD && isIdentifierToken(lookahead)) {
      parseImportStatement();
    } else if (firstToken == JSTokenTypes.ENUM_KEYWORD && isIdentifierToken(lookahead)) {
      // Enum, module and interface get an attribute-list-owner marker here, which the NoMarker
      // method either closes or drops.
      final PsiBuilder.Marker marker = startAttributeListOwner();
      parseEnumNoMarker(marker);
    } else if (firstToken == JSTokenTypes.EXPORT_KEYWORD && lookahead == JSTokenTypes.EQ) {
      parseExportAssignment();
    } else if (firstToken == JSTokenTypes.MODULE_KEYWORD && isIdentifierToken(lookahead)) {
      final PsiBuilder.Marker marker = startAttributeListOwner();
      parseModuleNoMarker(marker);
    } else if (firstToken == JSTokenTypes.INTERFACE_KEYWORD && isIdentifierToken(lookahead)) {
      final PsiBuilder.Marker marker = startAttributeListOwner();
      parseInterfaceNoMarker(marker);
    } else {
      super.doParseStatement(canHaveClasses);
    }
  }

  private void parseModuleNoMarker(PsiBuilder.Marker marker) {
    // Saves the caller's value so the finally block restores it on every exit, including the early
    // return on a missing name, while the module body is parsed with the key set to "p".
    final String methodsMustBeEmpty = builder.getUserData(FunctionParser.methodsEmptinessKey);
    try {
      builder.putUserData(FunctionParser.methodsEmptinessKey, "p");
      LOG.assertTrue(builder.getTokenType() == JSTokenTypes.MODULE_KEYWORD);
      builder.advanceLexer();

      // `module "name" { }` takes a string literal as its name, built as a literal expression;
      // otherwise a dotted name such as `A.B.C` is required.
      if (JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) {
        myJavaScriptParser.getExpressionParser().buildTokenElement(JSElementTypes.LITERAL_EXPRESSION);
      }
      else {
        if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
          builder.error(JSBundle.message("javascript.parser.message.expected.name"));
          marker.drop();
          return;
        }
      }

      // The body is parsed as a package or class body, and the edge binders attach a preceding doc
      // comment to the module node while leaving trailing tokens outside it.
      parseBlockOrFunctionBody(BlockType.PACKAGE_OR_CLASS_BODY);
      marker.done(JSStubElementTypes.TYPESCRIPT_MODULE);
      marker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
    } finally {
      builder.putUserData(FunctionParser.methodsEmptinessKey, methodsMustBeEmpty);
    }
  }

  /**
   * Handles `import fs = require("fs");` and `import x = A.B;`, building its own marker, which is
   * dropped on any missing name or parenthesis so no import node is left.
   */
  private void parseImportStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.IMPORT_KEYWORD);
    PsiBuilder.Marker marker = builder.mark();

    builder.advanceLexer();
    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      marker.drop();
      return;
    }

    builder.advanceLexer();
    // A missing `=` is reported, but the token in that position is still consumed before the
    // right-hand side is parsed.
    if (builder.getTokenType() != JSTokenTypes.EQ) {
      builder.error(JSBundle.message("javascript.parser.message.expected.equal"));
    }
    builder.advanceLexer();

    // After `require` or `module` a parenthesized primary expression, such as a string, must
    // follow; otherwise a qualified name like `A.B` is parsed.
    if (builder.getTokenType() == JSTokenTypes.REQUIRE_KEYWORD || builder.getTokenType() == JSTokenTypes.MODULE_KEYWORD) {
      builder.advanceLexer();
      if (!checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen")) {
        marker.drop();
        return;
      }
      myJavaScriptParser.getExpressionParser().parsePrimaryExpression();
      if (!checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")) {
        marker.drop();
        return;
      }
    }
    else {
      if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.module.reference"));
        marker.drop();
        return;
      }
    }
    myJavaScriptParser.getStatementParser().checkForSemicolon();
    marker.done(JSElementTypes.TYPESCRIPT_IMPORT_STATEMENT);
  }

  /**
   * Parses `enum Color { Red, Green = 2 }`: the name becomes a reference expression and all
   * members go under one VAR_STATEMENT, each identifier starting a var declaration.
   */
  private void parseEnumNoMarker(final PsiBuilder.Marker marker) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.ENUM_KEYWORD);
    builder.advanceLexer();
    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      marker.drop();
      return;
    }
    myJavaScriptParser.getExpressionParser().buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    if (!checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace")) {
      marker.drop();
      return;
    }
    PsiBuilder.Marker varStatement = builder.mark();
    // Tokens that are not identifiers are skipped one at a time and a comma after a member is
    // consumed, so the loop moves on toward `}` or end of input.
    while (!builder.eof() && builder.getTokenType() != JSTokenTypes.RBRACE) {
      if (isIdentifierToken(builder.getTokenType())) {
          myJavaScriptParser.getStatementParser().parseVarDeclaration(false);
      }
      else {
        builder.advanceLexer();
      }
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
      }
    }
    varStatement.done(JSStubElementTypes.VAR_STATEMENT);
    if (builder.getTokenType() == JSTokenTypes.COMMA) {
      builder.advanceLexer();
    }
    // The enum node is closed whether or not the closing brace matches.
    checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace");
    marker.done(JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  /**
   * Parses `export = Name;`, which doParseStatement only routes here after seeing both tokens; the
   * node is closed whatever parseQualifiedTypeName returns.
   */
  private void parseExportAssignment() {
    final PsiBuilder.Marker exportAssignment = builder.mark();
    assert builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD;
    builder.advanceLexer();
    assert builder.getTokenType() == JSTokenTypes.EQ;
    builder.advanceLexer();
    myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
    myJavaScriptParser.getStatementParser().checkForSemicolon();
    exportAssignment.done(JSElementTypes.EXPORT_ASSIGNMENT);
  }

  /**
   * The base parser calls this with a marker already started for the statement and its attributes;
   * true means module or enum took that marker over, otherwise the base parser decides.
   */
  protected boolean parseDialectSpecificSourceElements(PsiBuilder.Marker statementAttr) {
    final IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.MODULE_KEYWORD) {
      parseModuleNoMarker(statementAttr);
      return true;
    } else if (tokenType == JSTokenTypes.ENUM_KEYWORD) {
      parseEnumNoMarker(statementAttr);
      return true;
    } else {
      return super.parseDialectSpecificSourceElements(statementAttr);
    }
  }

  /**
   * Callers must reach this only with the lexer on `class` or `interface`; any other token fails
   * the assertion.
   */
  protected void parseClassOrInterfaceNoMarker(@NotNull final PsiBuilder.Marker clazz) {
    final IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.CLASS_KEYWORD) {
      parseECMA6ClassNoMarker(clazz);
    }
    else if (tokenType == JSTokenTypes.INTERFACE_KEYWORD) {
      parseInterfaceNoMarker(clazz);
    }
    else {
      assert false;
    }
  }

  private void parseInterfaceNoMarker(final PsiBuilder.Marker block) {
    LOG.assertTrue(JSTokenTypes.INTERFACE_KEYWORD == builder.getTokenType());
    builder.advanceLexer();
    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      block.drop();
      return;
    }
    myJavaScriptParser.getExpressionParser().buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    // Optional type parameters such as `<T, U>` may follow the name, and `extends` starts a
    // reference list parsed by the base parser.
    myJavaScriptParser.getFunctionParser().tryParseTypeParameterList();

    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      parseReferenceList();
    }
    // Without `{` an error is reported, but the interface node is still closed over the tokens
    // parsed so far.
    if (builder.getTokenType() != JSTokenTypes.LBRACE) builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
    else myJavaScriptParser.getExpressionParser().parseObjectType();

    block.done(JSStubElementTypes.TYPESCRIPT_INTERFACE);
    block.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
  }

  /**
   * Class declarations parsed by the base parser are closed with this type, so classes in this
   * dialect become TypeScript class nodes.
   */
  protected IElementType getClassElementType() {
    return JSStubElementTypes.TYPESCRIPT_CLASS;
  }

  protected boolean hasAttributeModifiers() {
    return true;
  }

  /**
   * Accepts any token in the property-name set as a variable name. On failure the bad token is
   * skipped before the per-declaration marker is dropped, so the lexer advances one token in both
   * branches.
   */
  protected boolean parseVarName(PsiBuilder.Marker varPerDecl) {
    if (!JSTokenTypes.JS_PROPERTY_NAME_TOKENS_SET.contains(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.variable.name"));
      builder.advanceLexer();
      varPerDecl.drop();
      return false;
    }
    builder.advanceLexer();
    return true;
  }

  /**
   * Parses `interface Name<T> extends A, B { members }` for a dialect parser whose type parser is
   * TypeScript's, under the marker; without a name the marker is dropped.
   */
  public static void parseInterface(@NotNull PsiBuilder.Marker block, @NotNull ES6Parser<?, ?, ?, ?> parser, @NotNull PsiBuilder builder) {
    LOG.assertTrue(JSTokenTypes.INTERFACE_KEYWORD == builder.getTokenType());
    builder.advanceLexer();
    // A plain IDENTIFIER or any token the dialect parser treats as an identifier is accepted as
    // the name.
    if (builder.getTokenType() != JSTokenTypes.IDENTIFIER && !parser.isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      block.drop();
      return;
    }
    parser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    parser.getTypeParser().tryParseTypeParameterList();
    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      PsiBuilder.Marker referenceList = builder.mark();
      // For `interface A extends B<T>, C {}` the first pass skips `extends`, reads `B` and `<T>`,
      // sees the comma and loops; the second skips the comma, reads `C` and stops at `{`. A
      // missing type name ends the list early.
      do {
        builder.advanceLexer(); // extends | ,
        if (!parser.getExpressionParser().parseQualifiedTypeName()) {
          builder.error(JSBundle.message("javascript.parser.message.expected.type.name"));
          break;
        }
        parser.getTypeParser().tryParseTypeArgumentList(false);
      }
      while (builder.getTokenType() == JSTokenTypes.COMMA);
      referenceList.done(JSStubElementTypes.EXTENDS_LIST);
    }
    if (builder.getTokenType() != JSTokenTypes.LBRACE) builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
    else ((TypeScriptPsiTypeParser<?>)parser.getTypeParser()).parseObjectType();
    block.done(JSStubElementTypes.TYPESCRIPT_INTERFACE);
    block.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
  }

  /**
   * Parses `type Name<T> = Type;` under the marker: without a name the marker is dropped, without `=`
   * the alias is closed with what was parsed.
   */
  public static void parseTypeAlias(@NotNull PsiBuilder.Marker stmt, @NotNull PsiBuilder builder, @NotNull ES6Parser<?, ?, ?, ?> parser) {
    LOG.assertTrue(JSTokenTypes.TYPE_KEYWORD == builder.getTokenType());
    builder.advanceLexer();
    if (builder.getTokenType() != JSTokenTypes.IDENTIFIER && !parser.isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      stmt.drop();
      return;
    }
    parser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    parser.getTypeParser().tryParseTypeParameterList();
    // Without `=` neither the type nor the semicolon is parsed, and the alias ends after the name
    // and parameters; for `type Pair<T> = [T, T];` the `[T, T]` part is parsed as the type.
    if (builder.getTokenType() != JSTokenTypes.EQ) {
      builder.error(JSBundle.message("javascript.parser.message.expected.equal"));
    }
    else {
      builder.advanceLexer();
      parser.getTypeParser().parseType();
      parser.getStatementParser().checkForSemicolon();
    }
    stmt.done(JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
  }
}
