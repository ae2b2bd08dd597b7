/*
 * Parses TypeScript statements into PSI trees by extending the ES6 statement parser.
 * doParseStatement reads the current token and the one after it, sends enum, import, export,
 * module, type alias and interface declarations to dedicated routines, and hands every other
 * statement to the ES6 parser. Each routine takes a marker opened before the declaration. It
 * either completes that marker with a TypeScript element type or drops it when the name is
 * missing. parseDialectSpecificSourceElements exposes the same routines to the base class, for
 * markers the base class has already opened. Overrides of class-member parsing, variable names and
 * the element-type getters make the base class produce TypeScript node types.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.ecmascript6.parsing.ES6StatementParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;

import org.jetbrains.annotations.NotNull;

public class TypeScriptStatementParser extends ES6StatementParser<TypeScriptParser> {

  TypeScriptStatementParser(final TypeScriptParser parser) {
    super(parser);
  }

  @Override
  protected void doParseStatement(boolean canHaveClasses) {
    // Two tokens of lookahead are needed because enum, module, type and interface start a
    // declaration only when an identifier follows. For example, `type = 5` falls through to the
    // ES6 parser as an ordinary statement.
    final IElementType firstToken = builder.getTokenType();
    final IElementType secondToken = builder.lookAhead(1);

    if (firstToken == JSTokenTypes.ENUM_KEYWORD && isIdentifierToken(secondToken)) {
      final PsiBuilder.Marker st = startAttributeListOwner();
      parseEnumNoMarker(st);
      return;
    }
    else if (firstToken == JSTokenTypes.IMPORT_KEYWORD) {
      parseES6ImportStatement();
      return;
    }
    else if (firstToken == JSTokenTypes.EXPORT_KEYWORD) {
      // When the export form is not recognised, control falls out of this chain and reaches the
      // ES6 fallback below.
      if (tryParseES6ExportStatement()) return;
    }
    else if (JSKeywordSets.MODULES.contains(firstToken) && isIdentifierToken(secondToken)) {
      final PsiBuilder.Marker st = startAttributeListOwner();
      parseModuleNoMarker(st);
      return;
    }
    else if (firstToken == JSTokenTypes.TYPE_KEYWORD && isIdentifierToken(secondToken)) {
      final PsiBuilder.Marker st = startAttributeListOwner();
      parseTypeAlias(st);
      return;
    }
    else if (firstToken == JSTokenTypes.INTERFACE_KEYWORD && isIdentifierToken(secondToken)) {
      final PsiBuilder.Marker st = startAttributeListOwner();
      parseInterfaceNoMarker(st);
      return;
    }

    super.doParseStatement(canHaveClasses);
  }

  private void parseTypeAlias(PsiBuilder.Marker stmt) {
    // Delegates to the static variant so that other parsers can share the same grammar. The cast
    // assumes this parser is an ES6Parser.
    parseTypeAlias(stmt, builder, (ES6Parser)myJavaScriptParser);
  }

  /**
   * Expects the builder to be positioned on `type`. For `type Pair<T> = [T, T];` it builds the
   * name as a reference, then the optional type parameters, then the type after `=`. A missing
   * name drops the statement. A missing `=` still completes the alias node, so the partial tree is
   * kept.
   */
  public static void parseTypeAlias(PsiBuilder.Marker stmt, final PsiBuilder builder, final ES6Parser parser) {
    LOG.assertTrue(JSTokenTypes.TYPE_KEYWORD == builder.getTokenType());
    builder.advanceLexer();

    if (!parser.isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      stmt.drop();
      return;
    }

    PsiBuilder.Marker reference = builder.mark();
    builder.advanceLexer();
    reference.done(JSElementTypes.REFERENCE_EXPRESSION);

    parser.getTypeParser().tryParseTypeParameterList();

    if (builder.getTokenType() != JSTokenTypes.EQ) {
      builder.error(JSBundle.message("javascript.parser.message.expected.equal"));
      stmt.done(JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
      return;
    }
    builder.advanceLexer();

    parser.getTypeParser().parseType();

    parser.getStatementParser().checkForSemicolon();
    stmt.done(JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
  }

  @Override
  protected boolean isAcceptES6ExportImports() {
    return true;
  }

  @Override
  protected void parseES6ImportStatement() {
    // `import fs = require("fs")` and `import x = A.B` have an identifier followed by `=`, so they
    // take the TypeScript import-equals path. Every other import goes to the ES6 parser.
    if (isIdentifierToken(builder.lookAhead(1)) && builder.lookAhead(2) == JSTokenTypes.EQ) {
      final PsiBuilder.Marker importDeclaration = startAttributeListOwner();
      parseImportStatementNoMarker(importDeclaration);
      return;
    }

    super.parseES6ImportStatement();
  }

  @Override
  protected boolean tryParseES6ExportStatement() {
    // `export = expr` is recognised by an `=` directly after `export`.
    if (builder.lookAhead(1) == JSTokenTypes.EQ) {
      parseExportAssignment();
      return true;
    }
    else return super.tryParseES6ExportStatement();
  }

  private void parseModuleNoMarker(PsiBuilder.Marker st) {
    // The previous value of methodsEmptinessKey is saved here and restored in the finally block.
    // The module body is parsed with the value "p", and the old value comes back even after an
    // early return.
    final String methodsMustBeEmpty = builder.getUserData(FunctionParser.methodsEmptinessKey);
    PsiBuilder.Marker mark = null;
    try {
      builder.putUserData(FunctionParser.methodsEmptinessKey, "p");
      // This marker is opened after st. It serves only as the anchor for precede(), so each marker
      // added for a dotted name lands between st and the body. It is dropped in finally.
      mark = builder.mark();

      LOG.assertTrue(JSKeywordSets.MODULES.contains(builder.getTokenType()));
      builder.advanceLexer();

      // Holds one marker per module level, outermost first. A name without dots leaves st as the
      // only entry.
      SmartList<PsiBuilder.Marker> modules = new SmartList<PsiBuilder.Marker>(st);
      if (!JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) {
        if (!isIdentifierToken(builder.getTokenType())) {
          builder.error(JSBundle.message("javascript.parser.message.expected.name"));
          st.drop();
          return;
        } else {
          PsiBuilder.Marker expr = builder.mark();
          myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);

          // For `module A.B.C`, each dot adds one more module marker and wraps the name read so
          // far in a reference expression. This yields the references A, A.B and A.B.C. If a dot
          // is not followed by an identifier, the loop stops, but the marker for that dot has
          // already been added.
          while (builder.getTokenType() == JSTokenTypes.DOT) {
            builder.advanceLexer();

            modules.add(mark.precede());
            IElementType tokenType = builder.getTokenType();
            if (!isIdentifierToken(tokenType)) break;
            builder.advanceLexer();

            expr.done(JSElementTypes.REFERENCE_EXPRESSION);
            expr = expr.precede();
          }
          expr.drop();
        }
      } else {
        // A quoted module name such as `module "foo" { }` becomes a single literal expression
        // instead of a reference.
        myJavaScriptParser.buildTokenElement(JSStubElementTypes.LITERAL_EXPRESSION);
      }

      parseBlockOrFunctionBody(StatementParser.BlockType.PACKAGE_OR_CLASS_BODY);

      // The innermost marker, the last one added, becomes the real TYPESCRIPT_MODULE. Every outer
      // level becomes an IMPLICIT_MODULE. For `module A.B {}` the list is [st, m1], so m1 is the
      // module and st is implicit.
      modules.get(modules.size() - 1).done(JSStubElementTypes.TYPESCRIPT_MODULE);
      for (int i = modules.size() - 2; i >= 0; i--) {
        modules.get(i).done(TypeScriptElementTypes.IMPLICIT_MODULE);
      }

      // Doc-comment binding is set on the outermost node, so a doc comment placed before `module`
      // attaches to it.
      modules.get(0).setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    }
    finally {
      if (mark != null) mark.drop();
      builder.putUserData(FunctionParser.methodsEmptinessKey, methodsMustBeEmpty);
    }
  }

  private void parseImportStatementNoMarker(PsiBuilder.Marker importDeclaration) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.IMPORT_KEYWORD);

    builder.advanceLexer();

    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      importDeclaration.drop();
      return;
    }
    builder.advanceLexer();

    if (builder.getTokenType() != JSTokenTypes.EQ) {
      builder.error(JSBundle.message("javascript.parser.message.expected.equal"));
      importDeclaration.done(TypeScriptElementTypes.IMPORT_STATEMENT);
      return;
    }
    builder.advanceLexer();

    // One marker covers either an external reference `require("x")` or a qualified entity name.
    PsiBuilder.Marker entityOrExternalMarker = builder.mark();
    IElementType firstIdentifierToken = builder.getTokenType();

    if (!checkIdentifier(firstIdentifierToken)) {
      entityOrExternalMarker.drop();
      importDeclaration.done(TypeScriptElementTypes.IMPORT_STATEMENT);
      return;
    }

    // The external form needs `require` or a module keyword, then a parenthesis, exactly one
    // string literal and `)`. If any of these is missing, the import statement is completed
    // without a reference node.
    if ((firstIdentifierToken == JSTokenTypes.REQUIRE_KEYWORD || JSKeywordSets.MODULES.contains(firstIdentifierToken)) &&
        builder.getTokenType() == JSTokenTypes.LPAR) {
      builder.advanceLexer();

      if (!checkMatches(builder, JSTokenTypes.STRING_LITERAL, "javascript.parser.message.expected.string.literal") ||
          !checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")) {
        entityOrExternalMarker.drop();
        importDeclaration.done(TypeScriptElementTypes.IMPORT_STATEMENT);
        return;
      }

      entityOrExternalMarker.done(TypeScriptElementTypes.EXTERNAL_MODULE_REFERENCE);
    } else {
      // Each dot wraps the prefix read so far in ENTITY_NAME and continues from a marker placed
      // before it. For example, `A.B.C` nests as ENTITY_NAME(ENTITY_NAME(ENTITY_NAME(A).B).C).
      while (builder.getTokenType() == JSTokenTypes.DOT) {
        PsiBuilder.Marker m = entityOrExternalMarker.precede();
        entityOrExternalMarker.done(TypeScriptElementTypes.ENTITY_NAME);

        entityOrExternalMarker = m;

        builder.advanceLexer();
        if (!checkIdentifier(builder.getTokenType())) {
          entityOrExternalMarker.drop();
          importDeclaration.done(TypeScriptElementTypes.IMPORT_STATEMENT);
          return;
        }
      }

      entityOrExternalMarker.done(TypeScriptElementTypes.ENTITY_NAME);
    }

    myJavaScriptParser.getStatementParser().checkForSemicolon();
    importDeclaration.done(TypeScriptElementTypes.IMPORT_STATEMENT);
  }

  public static boolean isConstEnum(final PsiBuilder builder) {
    // Detects `const enum`; isModifier uses it so that const is treated as a modifier of the enum.
    return builder.getTokenType() == JSTokenTypes.CONST_KEYWORD && builder.lookAhead(1) == JSTokenTypes.ENUM_KEYWORD;
  }

  /**
   * Parses forms such as `enum Color { Red, Green = 2, }`. A missing name or `{` drops the whole
   * statement. A missing `}` only reports an error.
   */
  private void parseEnumNoMarker(PsiBuilder.Marker st) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.ENUM_KEYWORD);
    builder.advanceLexer();

    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      st.drop();
      return;
    }
    myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);

    if (!checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace")) {
      st.drop();
      return;
    }

    // All enum members are placed as variables inside a single VAR_STATEMENT node.
    PsiBuilder.Marker varStatement = builder.mark();

    while (!builder.eof() && builder.getTokenType() != JSTokenTypes.RBRACE) {
      // A member that cannot start a property name is reported. One token is skipped and member
      // parsing stops, so the loop always ends.
      if (!isPropertyNameStart(builder.getTokenType())) {
        builder.error(JSBundle.message("javascript.parser.message.expected.property.name"));
        builder.advanceLexer();
        break;
      }

      PsiBuilder.Marker var = builder.mark();
      builder.advanceLexer();

      // The initializer is optional, so a member with nothing after its name is still a valid
      // variable.
      if (builder.getTokenType() == JSTokenTypes.EQ) {
        parseVariableInitializer(false);
      }

      var.done(getVariableElementType());

      // A trailing comma is consumed here, and the loop then ends on `}`.
      if (builder.getTokenType() != JSTokenTypes.COMMA) break;
      builder.advanceLexer();
    }

    varStatement.done(JSStubElementTypes.VAR_STATEMENT);

    // Consumes a comma still present after the member list, before the closing brace is checked.
    if (builder.getTokenType() == JSTokenTypes.COMMA) {
      builder.advanceLexer();
    }

    checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace");

    st.done(JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  private void parseExportAssignment() {
    PsiBuilder.Marker exportAssignment = builder.mark();

    // These asserts repeat the lookahead that tryParseES6ExportStatement used to choose this path.
    assert builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD;

    builder.advanceLexer();

    assert builder.getTokenType() == JSTokenTypes.EQ;

    builder.advanceLexer();

    myJavaScriptParser.getExpressionParser().parseAssignmentExpression(false, false);
    myJavaScriptParser.getStatementParser().checkForSemicolon();

    exportAssignment.done(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
  }

  @Override
  protected boolean parseDialectSpecificSourceElements(PsiBuilder.Marker st) {
    IElementType tokenType = builder.getTokenType();
    if (JSKeywordSets.MODULES.contains(tokenType)) {
      parseModuleNoMarker(st);
      return true;
    } else if (tokenType == JSTokenTypes.ENUM_KEYWORD) {
      parseEnumNoMarker(st);
      return true;
    } else if (tokenType == JSTokenTypes.IMPORT_KEYWORD) {
      parseImportStatementNoMarker(st);
      return true;
    } else if (tokenType == JSTokenTypes.TYPE_KEYWORD) {
      parseTypeAlias(st);
      return true;
    }
    return false;
  }

  @Override
  protected void parseInterfaceNoMarker(@NotNull final PsiBuilder.Marker block) {
      parseInterface(block, (ES6Parser)myJavaScriptParser, builder);
  }

  /**
   * Parses `interface Foo<T> extends A, B { ... }`. Only one list is accepted, either extends or
   * implements. A missing `{` is reported, but the interface node is still completed.
   */
  public static void parseInterface(@NotNull final PsiBuilder.Marker block,
                                    @NotNull final ES6Parser<?, ?, ?, ? extends TypeScriptPsiTypeParser> parser,
                                    @NotNull final PsiBuilder builder) {
    LOG.assertTrue(JSTokenTypes.INTERFACE_KEYWORD == builder.getTokenType());
    builder.advanceLexer();

    if (!parser.isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      block.drop();
      return;
    }

    parser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);

    parser.getTypeParser().tryParseTypeParameterList();

    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      ((ES6StatementParser)parser.getStatementParser()).parseReferenceList(JSStubElementTypes.DEFAULT_EXTENDS_LIST);
    }
    else if (builder.getTokenType() == JSTokenTypes.IMPLEMENTS_KEYWORD) {
      ((ES6StatementParser)parser.getStatementParser()).parseReferenceList(JSStubElementTypes.IMPLEMENTS_LIST);
    }

    if (builder.getTokenType() != JSTokenTypes.LBRACE) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
    }
    else {
      parser.getTypeParser().parseObjectType();
    }

    block.done(JSStubElementTypes.TYPESCRIPT_INTERFACE);
    block.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  @Override
  protected void parseClassMember() {
    // st covers the whole member, while modifiers covers only the decorators and modifier
    // keywords.
    PsiBuilder.Marker st = builder.mark();
    boolean stmtAdvanced = false;

    PsiBuilder.Marker modifiers = builder.mark();
    myJavaScriptParser.getFunctionParser().tryParseES7Decorators();

    IElementType t = builder.getTokenType();
    // Up to three modifier keywords are consumed: one from the first set, one of static, async,
    // readonly or abstract, then one more async. A keyword is consumed only when the next token
    // can start a member. For example, in `static() {}` the LPAR fails the lookahead, so `static`
    // stays as the method name.
    if ((t == JSTokenTypes.STATIC_KEYWORD || t == JSTokenTypes.PUBLIC_KEYWORD || t == JSTokenTypes.ABSTRACT_KEYWORD ||
         t == JSTokenTypes.READONLY_KEYWORD || t == JSTokenTypes.PROTECTED_KEYWORD || t == JSTokenTypes.ASYNC_KEYWORD ||
         t == JSTokenTypes.PRIVATE_KEYWORD) &&
        isPossibleClassMemberStart(builder.lookAhead(1))
      ) {
      // Records async in the builder's user data for the ES6 function parser.
      if (t == JSTokenTypes.ASYNC_KEYWORD) builder.putUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
      builder.advanceLexer();

      if ((builder.getTokenType() == JSTokenTypes.STATIC_KEYWORD ||
           builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD ||
           builder.getTokenType() == JSTokenTypes.READONLY_KEYWORD
           || builder.getTokenType() == JSTokenTypes.ABSTRACT_KEYWORD
      ) &&
          isPossibleClassMemberStart(builder.lookAhead(1))) {
        if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD) builder.putUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);

        builder.advanceLexer();

        if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && isPossibleClassMemberStart(builder.lookAhead(1))) { // "static async" has one more async keyword in front
          builder.putUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
          builder.advanceLexer();
        }
      }

      stmtAdvanced = true;
    }

    // The attribute list is completed even when it is empty, so every member carries one.
    modifiers.done(JSStubElementTypes.ATTRIBUTE_LIST);

    if (myJavaScriptParser.getTypeParser().isIndexSignatureProperty()) {
      myJavaScriptParser.getTypeParser().parseIndexSignatureNoMarker(st);
    }
    else if (isNamedClassMemberStart()) {
      parseNamedClassMember(st);
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      // If no modifier was consumed, one token is skipped so that the caller's member loop makes
      // progress.
      if (!stmtAdvanced) {
        builder.advanceLexer();
      }
      st.drop();
    }
  }

  private boolean isPossibleClassMemberStart(final IElementType t) {
    // MULT allows generator methods such as `*gen() {}`.
    return isPropertyNameStart(t) || t == JSTokenTypes.MULT;
  }

  protected boolean isPropertyNameStart(final IElementType t) {
    // Accepts identifiers and keywords, string and numeric literals, and `[` for computed names.
    return JSKeywordSets.IDENTIFIER_NAMES.contains(t) ||
           t == JSTokenTypes.STRING_LITERAL ||
           t == JSTokenTypes.NUMERIC_LITERAL ||
           t == JSTokenTypes.LBRACKET;
  }

  @Override
  protected IElementType getClassElementType() {
    return JSStubElementTypes.TYPESCRIPT_CLASS;
  }

  @Override
  protected IElementType getClassExpressionElementType() {
    return JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION;
  }

  @Override
  protected void parseES6ExportDefaultAssignmentBody() {
    // Handles `export default class` and `export default abstract class` as class declarations.
    // The attribute-list parse runs first so that a leading `abstract` can be taken as an
    // attribute.
    if (builder.getTokenType() == JSTokenTypes.ABSTRACT_KEYWORD && builder.lookAhead(1) == JSTokenTypes.CLASS_KEYWORD ||
        builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD) {
      final PsiBuilder.Marker classMarker = builder.mark();
      myJavaScriptParser.getFunctionParser().parseAttributesList();
      parseClassNoMarker(classMarker, true, true);
    } else {
      super.parseES6ExportDefaultAssignmentBody();
    }
  }

  @Override
  protected boolean hasAttributeModifiers() {
    return true;
  }

  @Override
  protected boolean parseVarName(PsiBuilder.Marker var) {
    // Accepts any identifier-name token, including keywords, as a variable name. On failure it
    // skips one token, drops the variable marker and returns false.
    if (!JSKeywordSets.IDENTIFIER_NAMES.contains(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.variable.name"));

      builder.advanceLexer();
      var.drop();
      return false;
    }

    builder.advanceLexer();
    return true;
  }

  @Override
  public IElementType getVariableElementType() {
    return TypeScriptElementTypes.TYPESCRIPT_VARIABLE;
  }

  @Override
  public IElementType getFieldElementType() {
    return TypeScriptElementTypes.TYPESCRIPT_FIELD;
  }

  @Override
  protected IElementType getTypeArgumentsListElementType() {
    return TypeScriptElementTypes.TYPE_ARGUMENT_LIST;
  }

  @Override
  protected boolean isModifier(IElementType t) {
    // Also counts const as a modifier when enum follows, so `const enum` is parsed as an
    // attributed enum.
    return super.isModifier(t) || isConstEnum(builder);
  }

  /**
   * Left empty, so no check runs after a member function.
   */
  @Override
  protected void checkMemberFunctionSuffix() {}

  @Override
  protected boolean isNamespaceExport() {
    return false;
  }

  @Override
  protected boolean isExportDefaultBinding() {
    return false;
  }
}
