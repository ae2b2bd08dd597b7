/*
 * Adds Flow statements to ES6 statement parsing. It handles "type" aliases, interfaces in
 * TypeScript form, "declare module" blocks, and "type"/"typeof" modifiers on imports and exports.
 * parseDeclareModule sets two builder user-data flags while it parses the module body. Those flags
 * make parseClassMember use declaration-only members, and make FlowJSPsiTypeParser require a colon
 * before each type. The flags are restored afterwards.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.parsing.ES6StatementParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptPsiTypeParser;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptStatementParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class FlowJSStatementParser extends ES6StatementParser {
  public FlowJSStatementParser(FlowJSParser parser) {
    super(parser);
  }

  @Override
  protected boolean hasAttributeModifiers() {
    // "declare" counts as an attribute modifier, in addition to the inherited modifiers.
    return builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD || super.hasAttributeModifiers();
  }

  @Override
  protected void parseInterfaceNoMarker(@NotNull PsiBuilder.Marker clazz) {
    TypeScriptStatementParser.parseInterface(clazz, myJavaScriptParser, builder);
  }

  @Override
  protected void doParseStatement(boolean canHaveClasses) {
    final IElementType firstToken = builder.getTokenType();

    // "type" is read as a type alias only when an identifier follows, as in "type Id = string";
    // otherwise "type" may be an ordinary identifier.
    if (firstToken == JSTokenTypes.TYPE_KEYWORD && isIdentifierToken(builder.lookAhead(1))) {
      final PsiBuilder.Marker marker = startAttributeListOwner();
      TypeScriptStatementParser.parseTypeAlias(marker, builder, myJavaScriptParser);
      return;
    }
    else if (firstToken == JSTokenTypes.DECLARE_KEYWORD && builder.lookAhead(1) == JSTokenTypes.MODULE_KEYWORD) {
      parseDeclareModule();
      return;
    }

    super.doParseStatement(canHaveClasses);
  }

  @Override
  protected boolean parseDialectSpecificSourceElements(PsiBuilder.Marker statementMarker) {
    if (builder.getTokenType() == JSTokenTypes.TYPE_KEYWORD) {
      TypeScriptStatementParser.parseTypeAlias(statementMarker, builder, myJavaScriptParser);
      return true;
    }
    return false;
  }

  /**
   * Parses "declare module Name { ... }" or "declare module 'name' { ... }" into a
   * TYPESCRIPT_MODULE node. The "declare" keyword becomes its ATTRIBUTE_LIST.
   */
  private void parseDeclareModule() {
    final PsiBuilder.Marker module = builder.mark();
    final PsiBuilder.Marker attrList = builder.mark();
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD);
    builder.advanceLexer();
    attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.MODULE_KEYWORD);
    builder.advanceLexer();

    if (JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) {
      myJavaScriptParser.buildTokenElement(JSStubElementTypes.LITERAL_EXPRESSION);
    }
    else if (isIdentifierToken(builder.getTokenType())) {
      myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    }
    else {
      // A missing name or "{" reports an error and drops the module marker, leaving the
      // already-consumed tokens without a module node.
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      module.drop();
      return;
    }

    if (builder.getTokenType() != JSTokenTypes.LBRACE) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
      module.drop();
      return;
    }
    else {
      builder.advanceLexer();
    }

    // The previous flag values are saved so nested or later parsing sees the same values as before
    // this call.
    final String methodsMustBeEmpty = builder.getUserData(FunctionParser.methodsEmptinessKey);
    final Boolean forcedType = builder.getUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY);

    // The finally block restores both flags on every exit, including the early return at end of
    // file.
    try {
      builder.putUserData(FunctionParser.methodsEmptinessKey, "a");
      builder.putUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY, Boolean.TRUE);

      while (builder.getTokenType() != JSTokenTypes.RBRACE) {
        if (builder.eof()) {
          builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
          module.drop();
          return;
        }
        // A statement not starting with "declare" is reported but still parsed, so the loop keeps
        // making progress.
        if (builder.getTokenType() != JSTokenTypes.DECLARE_KEYWORD) {
          builder.error(JSBundle.message("javascript.parser.message.expected.declare"));
        }
        doParseStatement(true);
      }
      // Consumes the closing "}".
      builder.advanceLexer();
    } finally {
      builder.putUserData(FunctionParser.methodsEmptinessKey, methodsMustBeEmpty);
      builder.putUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY, forcedType);
    }

    module.done(JSStubElementTypes.TYPESCRIPT_MODULE);
    module.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  @Override
  public void parseClassMember() {
    // Compares by reference. This matches the "a" string literal stored by parseDeclareModule and
    // FlowJSFunctionParser.parseAttributesList, which is the same interned string.
    if (builder.getUserData(FunctionParser.methodsEmptinessKey) == "a") {
      final PsiBuilder.Marker classMember = builder.mark();

      IElementType firstToken = builder.getTokenType();
      IElementType memberStart = firstToken;
      boolean lexerAdvanced = false;

      // "static" becomes a modifier list only when a member start follows it. Otherwise "static"
      // itself is treated as the member start.
      if (firstToken == JSTokenTypes.STATIC_KEYWORD) {
        IElementType secondToken = builder.lookAhead(1);

        if (secondToken == JSTokenTypes.LBRACKET ||
            JSKeywordSets.PROPERTY_NAMES.contains(secondToken) ||
            secondToken == JSTokenTypes.LPAR ||
            secondToken == JSTokenTypes.LT) {

          PsiBuilder.Marker modifiers = builder.mark();
          builder.advanceLexer();
          lexerAdvanced = true;
          modifiers.done(JSStubElementTypes.ATTRIBUTE_LIST);
          memberStart = secondToken;
        }
      }

      // An index signature, e.g. "[key: string]: number".
      if (memberStart == JSTokenTypes.LBRACKET) {
        TypeScriptPsiTypeParser.parseIndexSignatureNoMarker(classMember, builder, myJavaScriptParser);
        lexerAdvanced = true;
      }
      else if (JSKeywordSets.PROPERTY_NAMES.contains(memberStart)) {
        builder.advanceLexer();
        lexerAdvanced = true;
        TypeScriptPsiTypeParser.parseInterfaceSimplePropertyOrFunction(
          classMember,
          builder,
          (TypeScriptPsiTypeParser)myJavaScriptParser.getTypeParser()
        );
      }
      else if (memberStart == JSTokenTypes.LPAR || memberStart == JSTokenTypes.LT) {
        // A call signature, "(...)" or "<T>(...)". It counts as progress if the parser position
        // moved while reading its parameter list or return type.
        int startOffset = builder.getCurrentOffset();
        myJavaScriptParser.getFunctionParser().parseParameterList(false);
        myJavaScriptParser.getTypeParser().tryParseType();
        lexerAdvanced |= builder.getCurrentOffset() != startOffset;
        classMember.done(JSStubElementTypes.CALL_SIGNATURE);
      }
      else {
        // Any other token is not a valid declaration member and is reported.
        classMember.drop();
        builder.error(JSBundle.message("javascript.parser.message.expected.declaration"));
      }
      // Advances one token whenever nothing was consumed, so a caller that loops over members
      // cannot stall on the same token.
      if (!lexerAdvanced) builder.advanceLexer();

      forceCheckForSemicolon();

      return;
    }

    super.parseClassMember();
  }

  @Override
  protected boolean parseES6ImportClause() {
    IElementType firstToken = builder.getTokenType();
    // Flow imports may carry a "type" or "typeof" modifier before the clause.
    if (firstToken == JSTokenTypes.TYPE_KEYWORD || firstToken == JSTokenTypes.TYPEOF_KEYWORD) {
      IElementType secondToken = builder.lookAhead(1);

      // The modifier is consumed only when the rest still forms a clause. In "import type from
      // 'm'", "type" is the default binding because a string follows "from". In "import type from
      // from 'm'", "type" is the modifier.
      if (secondToken == JSTokenTypes.FROM_KEYWORD ?
          !JSTokenTypes.STRING_LITERALS.contains(builder.lookAhead(2)) :
          (secondToken == JSTokenTypes.MULT ||
           secondToken == JSTokenTypes.LBRACE ||
           isIdentifierToken(secondToken))
        ) {
        builder.advanceLexer();  // consume the "type" or "typeof" modifier
      }
    }

    return super.parseES6ImportClause();
  }

  @Override
  protected boolean tryParseES6ExportStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD);

    // "export type { A }" and "export type * ..." are handled here; other forms, such as "export
    // type X = ...", go to the inherited parsing.
    if (builder.lookAhead(1) == JSTokenTypes.TYPE_KEYWORD) {
      IElementType secondToken = builder.lookAhead(2);

      if (secondToken == JSTokenTypes.MULT || secondToken == JSTokenTypes.LBRACE) {
        PsiBuilder.Marker exportDeclaration = builder.mark();
        // Consumes "export" and then "type" before the shared export body parser runs.
        builder.advanceLexer();
        builder.advanceLexer();

        parseES6ExportDeclarationBody(exportDeclaration);
        return true;
      }
    }

    return super.tryParseES6ExportStatement();
  }
}
