/*
 * Extends the JavaScript statement parser with ECMAScript 6 syntax: `async function` declarations,
 * class members with static, async, accessor, generator or computed names, `let` after modifiers,
 * import and export statements, and interfaces. Statements enter through doParseStatement, which
 * sends `import` and some `export` forms to the module parsers here and the rest to the base
 * parser, while class bodies arrive one member at a time through parseClassMember. Each method
 * works on the shared PsiBuilder: it opens a marker, advances over the tokens it accepts, reports
 * errors in place, and then closes the marker with an element type or drops it. Import and export
 * share the specifier-list and from-clause parsers.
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

public class ES6StatementParser extends StatementParser<ES6Parser> {
  protected ES6StatementParser(final ES6Parser parser) {
    super(parser);
  }

  @Override
  public void parseSourceElement() {
    IElementType firstToken = builder.getTokenType();
    // `async` starts a function declaration only when `function` follows it; any other use of the
    // token goes to the base parser unchanged.
    if (firstToken == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD) {
      myJavaScriptParser.getFunctionParser().parseFunctionDeclaration();
    }
    else {
      super.parseSourceElement();
    }
  }

  @Override
  public void parseClassMember() {
    // The marker spans the whole member, and the offset is recorded so that the assertion at the
    // end can check that every path consumed at least one token.
    final PsiBuilder.Marker classMember = builder.mark();
    int classMemberOffset = builder.getCurrentOffset();
    if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
      // A stray `;` in a class body is an empty statement rather than a member, so no member
      // element is built around it.
      classMember.drop();
      parseEmptyStatement();
    }
    else if (builder.getTokenType() == JSTokenTypes.CONST_KEYWORD) {
      // The var-statement parser takes over the open member marker and closes it itself.
      parseVarStatementNoMarker(false, classMember);
    }
    else {
      boolean lexerAdvanced = false;
      IElementType modifier = builder.getTokenType();
      // The attribute list is opened before any modifier is consumed, so the modifier tokens end
      // up inside ATTRIBUTE_LIST; it is closed below even when it is empty.
      PsiBuilder.Marker attrList = builder.mark();
      myJavaScriptParser.getFunctionParser().tryParseAttributesWithoutBrackets();
      // A modifier is consumed only when a property name can follow it, so in `static() {}` or
      // `async() {}` the keyword stays as the method name; in `static foo() {}` the lookahead is
      // `foo`, so `static` is skipped.
      if ((modifier == JSTokenTypes.STATIC_KEYWORD || modifier == JSTokenTypes.PUBLIC_KEYWORD ||
           modifier == JSTokenTypes.PRIVATE_KEYWORD || modifier == JSTokenTypes.ASYNC_KEYWORD) && isPropertyNameStart(builder.lookAhead(1))) {
        boolean hasAsync = modifier == JSTokenTypes.ASYNC_KEYWORD;
        builder.advanceLexer();
        if (builder.getTokenType() == JSTokenTypes.STATIC_KEYWORD && isPropertyNameStart(builder.lookAhead(1))) {
          // can have second static keyword Foo{static static test(){}}
          builder.advanceLexer();
        }
        // After the first modifier, an `async` not followed by `(` is another modifier, as in
        // `static async foo() {}`, whereas in `static async() {}` it is the method name.
        if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) != JSTokenTypes.LPAR) {
          builder.advanceLexer();
          hasAsync = true;
        }
        // This records that a token was consumed, so the error branch need not skip one to keep
        // the offset assertion true.
        lexerAdvanced = true;
        if (hasAsync) {
          // The async modifier is handed to the function parsing through builder user data under
          // ES6FunctionParser's key, because the `async` token has already been consumed here.
          builder.putUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY, true);
        }
      }
      attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);
      IElementType nextToken = builder.getTokenType();
      if (nextToken == JSTokenTypes.MIXIN_KEYWORD) {
        // `mixin Name;` builds a MIXIN_STATEMENT whose name is optional; without an identifier
        // only the semicolon is checked.
        builder.advanceLexer(); // Mixin
        if (builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
          myJavaScriptParser.getExpressionParser().buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
        }
        forceCheckForSemicolon();
        classMember.done(JSElementTypes.MIXIN_STATEMENT);
      }
      else if (nextToken == JSTokenTypes.VAR_KEYWORD) {
        parseVarStatementNoMarker(false, classMember);
      }
      else if (nextToken == JSTokenTypes.GET_KEYWORD || nextToken == JSTokenTypes.SET_KEYWORD || nextToken == JSTokenTypes.MULT || nextToken == JSTokenTypes.FUNCTION_KEYWORD) {
        // For a generator the `*` is consumed here, so the function parser starts at the token
        // after it.
        if (nextToken == JSTokenTypes.MULT) {
          builder.advanceLexer();
        }
        myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(FunctionParser.Context.SOURCE_ELEMENT, classMember);
      }
      else if (isPropertyNameStart(nextToken)) {
        // An identifier name directly followed by `(` is a method such as `foo() {}`.
        if (JSKeywordSets.IDENTIFIER_NAMES.contains(nextToken) && JSTokenTypes.LPAR == builder.lookAhead(1)) {
          myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(FunctionParser.Context.SOURCE_ELEMENT, classMember);
          checkForSemicolon();
        }
        else if (nextToken == JSTokenTypes.LBRACKET) {
          // For a computed name such as `[key]() {}`, the bracketed name is parsed first and the
          // rest as a function in expression context.
          myJavaScriptParser.getExpressionParser().parsePropertyName();
          myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(FunctionParser.Context.EXPRESSION, classMember);
          checkForSemicolon();
        }
        else {
          // Anything else, such as `x = 1;`, is a field: it is parsed as a variable list and
          // closed as VAR_STATEMENT.
          parseVarList(false);
          forceCheckForSemicolon();
          classMember.done(JSStubElementTypes.VAR_STATEMENT);
          // The left edge binder replaces the default one, so the field's element borders are set
          // by the base parser's doc-comment binder.
          classMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
        }
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
        // One token is skipped only when none was consumed yet, so the assertion below holds; the
        // marker is dropped and no member element is left.
        if (!lexerAdvanced) {
          builder.advanceLexer();
        }
        classMember.drop();
      }
    }
    assert builder.getCurrentOffset() > classMemberOffset;
  }

  /** A `let` after modifiers (`export let x;`) is a variable statement, as `var` and `const` there are. */
  @Override
  protected boolean parseDialectSpecificSourceElements(PsiBuilder.Marker marker) {
    // Any token other than `let` is left to the base parser's dialect hook.
    if (builder.getTokenType() != JSTokenTypes.LET_KEYWORD) return super.parseDialectSpecificSourceElements(marker);
    parseVarStatementNoMarker(false, marker);
    return true;
  }

  @Override
  protected IElementType getClassElementType() {
    // This is the same element type the stub constructor of ES6ClassImpl uses.
    return ES6ElementTypes.CLASS;
  }

  private static boolean isPropertyNameStart(IElementType lookAhead) {
    // Keywords count because IDENTIFIER_NAMES is checked, and `[` opens a computed name.
    return JSKeywordSets.IDENTIFIER_NAMES.contains(lookAhead) || lookAhead == JSTokenTypes.LBRACKET;
  }
  @Override
  protected void doParseStatement(boolean canHaveClasses) {
    // Module statements come first: `import` not followed by `(` or `.`, and an export the
    // dialect takes as a module export; any other `export` is a modifier of the declaration.
    IElementType firstToken = builder.getTokenType();
    IElementType next = builder.lookAhead(1);
    // `import` followed by `(` or `.` is not a declaration and goes to the base parser as an
    // expression.
    if (firstToken == JSTokenTypes.IMPORT_KEYWORD && next != JSTokenTypes.LPAR && next != JSTokenTypes.DOT) {
      parseES6ImportStatement();
    }
    else if (firstToken != JSTokenTypes.EXPORT_KEYWORD || !tryParseES6ExportStatement()) {
      super.doParseStatement(canHaveClasses);
    }
  }

  private void parseES6ImportStatement() {
    PsiBuilder.Marker importDeclaration = builder.mark();
    builder.advanceLexer(); // import
    // `import "mod";` has neither bindings nor a from clause.
    if (JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) {
      builder.advanceLexer(); // a module imported for its effects only
    }
    else if (parseES6ImportClause()) {
      parseES6FromClause();
    }
    else {
      // No tokens are consumed here, but the semicolon check still runs and the declaration is
      // still closed.
      builder.error(JSBundle.message("javascript.parser.message.expected.import.value"));
    }
    forceCheckForSemicolon();
    importDeclaration.done(ES6ElementTypes.IMPORT_DECLARATION);
  }

  /**
   * Parses what an import takes: a default binding, then after a comma `* as name` or `{ a, b as c }`;
   * whether any of them was parsed.
   */
  protected boolean parseES6ImportClause() {
    // Trace for `import a, * as ns from "m"`: `a` is built, the comma is consumed, and `*` leads
    // to `true`; for `import a from "m"` the early return leaves `from` for the caller.
    boolean parsed = false;
    if (isIdentifierToken(builder.getTokenType())) {
      myJavaScriptParser.buildTokenElement(ES6ElementTypes.IMPORTED_BINDING);
      if (builder.getTokenType() != JSTokenTypes.COMMA) return true;
      builder.advanceLexer();
      parsed = true;
    }
    if (builder.getTokenType() == JSTokenTypes.MULT) {
      builder.advanceLexer();
      // A missing `as` or name is reported, but `true` is still returned, so the from clause is
      // still parsed.
      if (builder.getTokenType() == JSTokenTypes.AS_KEYWORD) builder.advanceLexer();
      else builder.error(JSBundle.message("javascript.parser.message.expected.as"));
      if (isIdentifierToken(builder.getTokenType())) myJavaScriptParser.buildTokenElement(ES6ElementTypes.IMPORTED_BINDING);
      else builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      return true;
    }
    if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      // NAMED_IMPORTS wraps the braces together with their specifiers.
      PsiBuilder.Marker namedImports = builder.mark();
      parseES6SpecifierList(ES6ElementTypes.IMPORT_SPECIFIER);
      namedImports.done(ES6ElementTypes.NAMED_IMPORTS);
      return true;
    }
    return parsed;
  }

  /**
   * Parses a module export the dialect handles here (`export * ...`, `export { ... } ...` and `export default ...`);
   * whether it was one. Anything else after `export` is left to the declaration parsing.
   */
  protected boolean tryParseES6ExportStatement() {
    IElementType next = builder.lookAhead(1);
    if (next == JSTokenTypes.DEFAULT_KEYWORD) {
      // the exported value; a named function or class is its declaration, which binds the name, and anything else an expression
      PsiBuilder.Marker assignment = builder.mark();
      builder.advanceLexer(); // export
      builder.advanceLexer(); // default
      // `name` is how far ahead a declaration's name would stand: 1 for `function f`, 2 for `async
      // function f` or `function* f`, and 3 for `async function* f`.
      int name = builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD ? 2 : 1;
      if (builder.lookAhead(name) == JSTokenTypes.MULT) name++;
      // Named class and function declarations go through parseSourceElement, which also handles
      // `async function`; anonymous forms such as `export default class {}` or `export default 42`
      // are parsed as assignment expressions.
      if ((builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD || myJavaScriptParser.getFunctionParser().isFunctionDeclarationStart()) &&
          isIdentifierToken(builder.lookAhead(name))) {
        parseSourceElement();
      }
      else if (!myJavaScriptParser.getExpressionParser().parseAssignmentExpression()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      forceCheckForSemicolon();
      // EXPORT_DEFAULT_ASSIGNMENT wraps `export`, `default`, the value and the semicolon.
      assignment.done(ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
      return true;
    }
    // No marker is opened and nothing is consumed before this return, so returning false leaves
    // the tokens untouched.
    if (next != JSTokenTypes.MULT && next != JSTokenTypes.LBRACE) return false;
    PsiBuilder.Marker exportDeclaration = builder.mark();
    builder.advanceLexer(); // export
    parseES6ExportDeclarationBody(exportDeclaration);
    return true;
  }

  /** Parses `*`, `* as ns` or `{ a, b as c }`, an optional from clause and `;` after `export`, and closes the declaration. */
  protected void parseES6ExportDeclarationBody(PsiBuilder.Marker exportDeclaration) {
    // `* as ns` is wrapped in NAMESPACE_EXPORT, while a bare `*` stays a direct child of the
    // declaration, which is what ES6ExportDeclarationImpl.isExportAll looks for.
    if (builder.getTokenType() == JSTokenTypes.MULT && builder.lookAhead(1) == JSTokenTypes.AS_KEYWORD) {
      PsiBuilder.Marker namespaceExport = builder.mark();
      builder.advanceLexer(); // *
      builder.advanceLexer(); // as
      if (myJavaScriptParser.isIdentifierName(builder.getTokenType())) builder.advanceLexer();
      else builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      namespaceExport.done(ES6ElementTypes.NAMESPACE_EXPORT);
    }
    else if (builder.getTokenType() == JSTokenTypes.MULT) {
      builder.advanceLexer();
    }
    else if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      parseES6SpecifierList(ES6ElementTypes.EXPORT_SPECIFIER);
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.mult.or.lbrace"));
    }
    // Unlike imports with bindings, the from clause is optional here, as in `export { a };`.
    if (builder.getTokenType() == JSTokenTypes.FROM_KEYWORD) parseES6FromClause();
    forceCheckForSemicolon();
    exportDeclaration.done(ES6ElementTypes.EXPORT_DECLARATION);
  }

  private void parseES6SpecifierList(IElementType specifierType) {
    // The caller has already seen `{`, so it is consumed without a check.
    builder.advanceLexer(); // {
    // The loop stops at `}`, at end of input, at a token that cannot be a name, or when no comma
    // follows a specifier; a trailing comma as in `{ a, }` is accepted because the loop then sees
    // `}`.
    while (builder.getTokenType() != JSTokenTypes.RBRACE && !builder.eof()) {
      if (!myJavaScriptParser.isIdentifierName(builder.getTokenType())) {
        builder.error(JSBundle.message("javascript.parser.message.expected.import.specifier"));
        break;
      }
      PsiBuilder.Marker specifier = builder.mark();
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.AS_KEYWORD) {
        PsiBuilder.Marker alias = builder.mark();
        builder.advanceLexer();
        if (myJavaScriptParser.isIdentifierName(builder.getTokenType())) builder.advanceLexer();
        else builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
        // The alias type follows the specifier type, so the same loop serves both imports and
        // exports.
        alias.done(specifierType == ES6ElementTypes.IMPORT_SPECIFIER ? ES6ElementTypes.IMPORT_SPECIFIER_ALIAS : ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
      }
      specifier.done(specifierType);
      if (builder.getTokenType() != JSTokenTypes.COMMA) break;
      builder.advanceLexer();
    }
    // A specifier without a comma after it, as in `{ a b }`, leads here, where `}` is expected.
    checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.comma.or.rbrace");
  }

  private void parseES6FromClause() {
    // Without `from` no FROM_CLAUSE is built; with `from` but no string, the clause is built
    // around the keyword alone.
    if (builder.getTokenType() != JSTokenTypes.FROM_KEYWORD) {
      builder.error(JSBundle.message("javascript.parser.message.expected.from"));
      return;
    }
    PsiBuilder.Marker fromClause = builder.mark();
    builder.advanceLexer();
    if (JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) builder.advanceLexer();
    else builder.error(JSBundle.message("javascript.parser.message.expected.string.literal"));
    fromClause.done(ES6ElementTypes.FROM_CLAUSE);
  }

  @Override
  protected void parseClassOrInterfaceNoMarker(@NotNull PsiBuilder.Marker clazz) {
    // Interfaces go through parseInterfaceNoMarker, so that hook can be overridden on its own.
    if (builder.getTokenType() == JSTokenTypes.INTERFACE_KEYWORD) parseInterfaceNoMarker(clazz);
    else super.parseClassOrInterfaceNoMarker(clazz);
  }

  /** Parses an interface under the marker; ECMAScript 6 has none of its own, so the engine parses it as it does a class. */
  protected void parseInterfaceNoMarker(@NotNull PsiBuilder.Marker clazz) {
    super.parseClassOrInterfaceNoMarker(clazz);
  }
}
