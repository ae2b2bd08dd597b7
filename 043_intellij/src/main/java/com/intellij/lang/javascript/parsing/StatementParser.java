/*
 * Parses JavaScript statements and declarations, plus several dialect forms (packages, namespaces,
 * traits, attribute lists), into a PSI tree using PsiBuilder markers. doParseStatement looks at
 * the first token and hands off to one method per statement kind. Each of these methods opens a
 * marker, consumes tokens and then closes the marker with an element type, or drops it, or rolls
 * it back. Expressions, functions and types are delegated to myJavaScriptParser's expression and
 * function parsers. Parsing state is kept in builder user-data keys, which are set when entering
 * an interface or function body and reset in finally blocks. Subclasses adjust dialect behaviour
 * through overridable hooks.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class StatementParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {

  protected static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.parsing.StatementParsing");
  /**
   * Non-null only while an interface body is being parsed. parseClassOrInterfaceNoMarker sets it
   * to an empty string and sets it back to null in its finally block. parseVarStatementNoMarker
   * reports a variable declaration as an error whenever this key is set.
   */
  final static Key<String> withinInterfaceKey = Key.create("within.interface");

  /**
   * Non-null while statements inside a function or arrow-function body are parsed.
   * isLocalVarContext reads it to choose LOCAL_VARIABLE over VARIABLE, and to skip the empty
   * attribute list in startAttributeListOwner. parseBlockNoMarker sets it only at the outermost
   * body, so nested bodies inherit it.
   */
  private static Key<Object> localVarsKey = Key.create("local.vars.key");

  /**
   * Tokens that may start a function member inside a trait body. parseTraitNoMarker checks each
   * member's first token against this set.
   */
  public static final TokenSet FUNCTION_LOOKAHEAD_TOKEN_SET = TokenSet.create(
    JSTokenTypes.IDENTIFIER, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD, JSTokenTypes.FUNCTION_KEYWORD);

  protected StatementParser(T parser) {
    super(parser);
  }

  /**
   * Parses an element at top level or in a function body. A function keyword goes straight to the
   * function parser. A package or a leading @ is handled only in the ECMAL4 dialect. Everything
   * else goes through doParseStatement with classes allowed.
   */
  public void parseSourceElement() {
    final IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.FUNCTION_KEYWORD) {
      myJavaScriptParser.getFunctionParser().parseFunctionDeclaration();
    }
    else if (tokenType == JSTokenTypes.PACKAGE_KEYWORD && isECMAL4()) {
      parsePackage();
    }
    else if (tokenType == JSTokenTypes.AT && isECMAL4()) {
      // Consumes the @ so that the attribute parser starts at the token after it.
      builder.advanceLexer();
      myJavaScriptParser.getFunctionParser().parseAttributeWithoutBrackets();
    }
    else {
      doParseStatement(true);
    }
  }

  /**
   * Package and class bodies accept the same statements as a source element, including classes,
   * but without the function and package shortcuts.
   */
  private void parsePackageBodyStatement() {
    doParseStatement(true);
  }

  /**
   * The package name is optional. The body is parsed as PACKAGE_OR_CLASS_BODY, which opens no
   * block marker, so its statements become direct children of PACKAGE_STATEMENT. Without a brace,
   * an error is reported and the node closes right after the name.
   */
  private void parsePackage() {
    final PsiBuilder.Marker _package = builder.mark();

    builder.advanceLexer(); // package
    if (builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
      myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
    }

    if (builder.getTokenType() != JSTokenTypes.LBRACE) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name.or.lbrace"));
    }
    else {
      parseBlockOrFunctionBody(BlockType.PACKAGE_OR_CLASS_BODY);
    }
    _package.done(JSStubElementTypes.PACKAGE_STATEMENT);
  }

  /**
   * Statement position where classes are not expected. The flag only matters for a braced block
   * that follows an attribute list: it picks BLOCK instead of PACKAGE_OR_CLASS_BODY for that
   * block's contents.
   */
  public void parseStatement() {
    doParseStatement(false);
  }

  /**
   * Checks the first token in this order: simple keyword statements return at once; then comes the
   * attribute-list path; then the fallbacks (namespace, function, let, labeled statement,
   * expression statement). If nothing parses, one token is reported and consumed, so the block and
   * switch loops that call this always make progress.
   */
  protected void doParseStatement(boolean canHaveClasses) {
    IElementType firstToken = builder.getTokenType();

    // A null token type means the end of input. The error is reported without consuming anything.
    if (firstToken == null) {
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      return;
    }

    if (firstToken == JSTokenTypes.LBRACE) {
      parseBlock();
      return;
    }
    if (firstToken == JSTokenTypes.SEMICOLON) {
      parseEmptyStatement();
      return;
    }
    if (firstToken == JSTokenTypes.IF_KEYWORD) {
      parseIfStatement();
      return;
    }
    if (firstToken == JSTokenTypes.DO_KEYWORD || firstToken == JSTokenTypes.WHILE_KEYWORD || firstToken ==
                                                                                             JSTokenTypes.FOR_KEYWORD) {
      parseIterationStatement();
      return;
    }

    if (firstToken == JSTokenTypes.CONTINUE_KEYWORD) {
      parseContinueStatement();
      return;
    }
    if (firstToken == JSTokenTypes.BREAK_KEYWORD) {
      parseBreakStatement();
      return;
    }
    if (firstToken == JSTokenTypes.RETURN_KEYWORD) {
      parseReturnStatement();
      return;
    }
    if (firstToken == JSTokenTypes.WITH_KEYWORD) {
      parseWithStatement();
      return;
    }

    // A leading yield does not get its own statement node. It is parsed through the generic
    // expression-statement path.
    if (firstToken == JSTokenTypes.YIELD_KEYWORD) {
      parseExpressionStatement();
      return;
    }

    if (firstToken == JSTokenTypes.SWITCH_KEYWORD) {
      parseSwitchStatement();
      return;
    }

    if (firstToken == JSTokenTypes.THROW_KEYWORD) {
      parseThrowStatement();
      return;
    }
    if (firstToken == JSTokenTypes.TRY_KEYWORD) {
      parseTryStatement();
      return;
    }

    if (firstToken == JSTokenTypes.DEFAULT_KEYWORD && isECMAL4()) {
      parseDefaultNsStatement();
      return;
    }

    if (firstToken == JSTokenTypes.IMPORT_KEYWORD && isECMAL4()) {
      parseImportStatement();
      return;
    }

    if (firstToken == JSTokenTypes.USE_KEYWORD && isECMAL4()) {
      parseUseNamespaceDirective();
      return;
    }

    if (firstToken == JSTokenTypes.INCLUDE_KEYWORD) {
      parseIncludeDirective();
      return;
    }
    if (firstToken == JSTokenTypes.AWAIT_KEYWORD) {
      parseAwaitStatement();
      return;
    }

    // The debugger keyword is wrapped as a REFERENCE_EXPRESSION inside an EXPRESSION_STATEMENT.
    // The tree therefore looks like an expression statement holding a bare name, followed by a
    // semicolon or a line break.
    if (firstToken == JSTokenTypes.DEBUGGER_KEYWORD) {
      final PsiBuilder.Marker stmt = builder.mark();
      final PsiBuilder.Marker refExpr = builder.mark();
      builder.advanceLexer();
      refExpr.done(JSElementTypes.REFERENCE_EXPRESSION);
      forceCheckForSemicolon();
      stmt.done(JSElementTypes.EXPRESSION_STATEMENT);
      return;
    }

    // Taken only in dialects where hasAttributeModifiers is true, and only when the first token
    // could begin an attribute list. An example is "public function f() {}": the marker opened
    // here ends up holding both the attributes and the declaration.
    if (
      (JSTokenTypes.IDENTIFIER == firstToken ||
       JSTokenTypes.MODIFIERS.contains(firstToken) ||
       JSTokenTypes.LBRACKET == firstToken) && hasAttributeModifiers()
      ) {
      final PsiBuilder.Marker marker = builder.mark();

      // The flag is saved here because the branch below may clear it, and the finally block puts
      // the saved value back on every return path.
      String methodEmptiness = builder.getUserData(FunctionParser.methodsEmptinessKey);

      // If no attribute list parses, the marker is rolled back to the first token. Control then
      // falls through to the generic paths below as though no attributes were present.
      if (myJavaScriptParser.getFunctionParser().parseAttributesList()) {
        try {
          // Attributes ran up to the end of input. The marker is dropped, so the attribute nodes
          // stay in the tree with no declaration around them.
          if (builder.eof()) {
            marker.drop();
            return;
          }

          final IElementType tokenType = builder.getTokenType();
          if (tokenType == JSTokenTypes.FUNCTION_KEYWORD) {
            // The marker already covers the attribute list, so the function node the function
            // parser closes on it starts with those attributes.
            myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(false, marker);
            return;
          }
          if (tokenType == JSTokenTypes.VAR_KEYWORD || tokenType == JSTokenTypes.CONST_KEYWORD) {
            parseVarStatementNoMarker(false, marker);
            return;
          }
          if (tokenType == JSTokenTypes.NAMESPACE_KEYWORD) {
            // If no name follows the namespace keyword, parseNamespaceNoMarker has already rolled
            // this marker back to the statement's first token. One token is then skipped and
            // parsing continues with the fallback paths below.
            if (parseNamespaceNoMarker(marker)) {
              return;
            }
            else {
              builder.advanceLexer(); // namespace
            }
          }
          else {
            // Hook for dialect subclasses; the default returns false. An override that returns
            // true is responsible for closing or dropping the marker.
            if (parseDialectSpecificSourceElements(marker)) {
              return;
            }

            if (tokenType == JSTokenTypes.CLASS_KEYWORD || tokenType == JSTokenTypes.INTERFACE_KEYWORD) {
              parseClassOrInterfaceNoMarker(marker);
              return;
            }

            // The marker becomes a BLOCK_STATEMENT that includes the attribute list. The block
            // type only decides whether the statements inside may be classes.
            if(tokenType == JSTokenTypes.LBRACE) {
              parseBlockNoMarker(canHaveClasses ? BlockType.PACKAGE_OR_CLASS_BODY : BlockType.BLOCK, marker);
              return;
            }
            builder.putUserData(FunctionParser.methodsEmptinessKey, null);
            // When the statement began with an identifier, the apparent attributes may really be
            // the start of a plain statement, such as a label or a call. The marker is rewound so
            // the fallbacks below reparse from the first token.
            if (isIdentifierToken(firstToken)) {
              marker.rollbackTo();
            }
            else {
              // A :: right after the attributes means a qualified name expression, so the input is
              // rewound and tried as an expression statement. Any other token is an error; the
              // marker is dropped and the attribute nodes stay without an owner.
              if (JSTokenTypes.COLON_COLON != builder.getTokenType()) {
                builder.error(JSBundle.message("javascript.parser.message.expected.function.var.class.interface.namespace"));
                marker.drop();
              }
              else {
                marker.rollbackTo();
                if (parseExpressionStatement()) return;
              }
            }
          }
        }
        finally {
          // Runs on every return inside the try, including the early ones, so the method-emptiness
          // flag never leaks out of this statement.
          builder.putUserData(FunctionParser.methodsEmptinessKey, methodEmptiness);
        }
      }
      else {
        marker.rollbackTo();
      }
    }
    else {
      if (firstToken == JSTokenTypes.CLASS_KEYWORD || firstToken == JSTokenTypes.INTERFACE_KEYWORD) {
        // startAttributeListOwner puts an empty ATTRIBUTE_LIST first when outside a function body.
        // This gives the class node the same shape as one parsed with attributes.
        final PsiBuilder.Marker marker = startAttributeListOwner();
        parseClassOrInterfaceNoMarker(marker);
        return;
      }

      if (firstToken == JSTokenTypes.TRAIT_KEYWORD && isECMA6()) {
        // A trait gets a plain marker with no attribute list, and traits are recognised only in
        // the ECMA6 dialect.
        final PsiBuilder.Marker marker = builder.mark();
        parseTraitNoMarker(marker);
        return;
      }

      if (firstToken == JSTokenTypes.CONST_KEYWORD || firstToken == JSTokenTypes.VAR_KEYWORD) {
        // An empty attribute list is added only in dialects that support attribute modifiers.
        final PsiBuilder.Marker marker = hasAttributeModifiers() ? startAttributeListOwner() : builder.mark();
        parseVarStatementNoMarker(false, marker);
        return;
      }

      if (firstToken == JSTokenTypes.FUNCTION_KEYWORD && isECMAL4()) {
        final PsiBuilder.Marker marker = startAttributeListOwner();
        myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(false, marker);
        return;
      }

      if (firstToken == JSTokenTypes.NAMESPACE_KEYWORD && isECMAL4()) {
        final PsiBuilder.Marker marker = startAttributeListOwner();
        // If no name follows, the marker has already been rolled back by the callee. Parsing then
        // continues with the checks below.
        if (parseNamespaceNoMarker(marker)) {
          return;
        }
      }
    }

    // A namespace declaration with no attribute list, tried on a fresh marker. If it fails, that
    // marker has been rolled back.
    if ((firstToken == JSTokenTypes.NAMESPACE_KEYWORD) && isECMAL4() && parseNamespaceNoMarker(builder.mark())) {
      return;
    }

    if (firstToken == JSTokenTypes.FUNCTION_KEYWORD) {
      myJavaScriptParser.getFunctionParser().parseFunctionDeclaration();
      return;
    }

    if (firstToken == JSTokenTypes.LET_KEYWORD) {
      parseLetStatement();
      return;
    }

    // A labeled statement is an identifier followed by a colon. For example, "outer: for (;;) {}"
    // becomes a LABELED_STATEMENT that wraps the for statement. Anything else is rolled back so
    // the expression parser re-reads the identifier.
    if (firstToken == JSTokenTypes.IDENTIFIER) {
      final PsiBuilder.Marker labeledStatement = builder.mark();
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.COLON) {
        builder.advanceLexer();
        parseStatement();
        labeledStatement.done(JSElementTypes.LABELED_STATEMENT);
        return;
      }
      labeledStatement.rollbackTo();
    }

    // If no expression statement parses, the error is reported and a single token is consumed, so
    // the calling loop moves forward.
    if (firstToken == JSTokenTypes.LBRACE || firstToken == JSTokenTypes.FUNCTION_KEYWORD || !parseExpressionStatement()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      builder.advanceLexer();
    }
  }

  /**
   * True in the ECMAL4 and ECMA6 dialects. Subclasses may override it. It decides whether
   * doParseStatement tries the attribute-list path and whether var statements get an empty
   * attribute list.
   */
  protected boolean hasAttributeModifiers() {
    return isECMAL4() || isECMA6();
  }

  /**
   * The default handles no dialect elements and leaves the marker untouched.
   */
  protected boolean parseDialectSpecificSourceElements(final PsiBuilder.Marker marker) {
    return false;
  }

  /**
   * Parses the keyword followed by one assignment expression, with no semicolon check. A missing
   * expression is reported, but AWAIT_STATEMENT is still closed.
   */
  private void parseAwaitStatement() {
    final PsiBuilder.Marker block = builder.mark();
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.AWAIT_KEYWORD);
    builder.advanceLexer();
    if (!myJavaScriptParser.getExpressionParser().parseAssignmentExpression()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }
    block.done(JSElementTypes.AWAIT_STATEMENT);
  }

  /**
   * Used by parseClassOrInterfaceNoMarker in the ECMA6 dialect; it always parses the declaration
   * form.
   */
  protected void parseECMA6ClassNoMarker(final PsiBuilder.Marker block) {
    parseClassNoMarker(block, false);
  }

  /** A class; in an expression its name may be left out, and it is a class expression. */
  public void parseClassNoMarker(final PsiBuilder.Marker block, boolean expression) {
    // When a declaration has no name, only the class keyword has been consumed. The marker is
    // dropped and the caller goes on from the next token. Otherwise the parts are read in a fixed
    // order: name, type parameters, extends (as ES6_EXTENDS_LIST), implements, body.
    LOG.assertTrue(JSTokenTypes.CLASS_KEYWORD == builder.getTokenType());
    builder.advanceLexer(); // class

    if (!isIdentifierToken(builder.getTokenType()) && !expression) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      block.drop();
      return;
    }
    else if (isIdentifierToken(builder.getTokenType())) {
      myJavaScriptParser.getExpressionParser().buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    }
    myJavaScriptParser.getFunctionParser().tryParseTypeParameterList();

    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      parseReferenceList(JSStubElementTypes.ES6_EXTENDS_LIST);
    }

    if (builder.getTokenType() == JSTokenTypes.IMPLEMENTS_KEYWORD) {
      parseReferenceList();
    }

    if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      builder.advanceLexer(); // lBrace
      // Inside the body, each semicolon becomes an empty statement and any other token starts a
      // member. The loop stops at the closing brace or at the end of input, where it reports the
      // missing brace.
      while (builder.getTokenType() != JSTokenTypes.RBRACE) {
        if (builder.eof()) {
          builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
          break;
        }
        if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
          parseEmptyStatement();
        }
        else {
          parseClassMember();
        }
      }
      builder.advanceLexer(); // rBrace
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
    }

    // The edge binders attach a leading doc comment to the class node and leave trailing
    // whitespace and comments outside it.
    block.done(expression ? JSStubElementTypes.CLASS_EXPRESSION : getClassElementType());
    block.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
  }

  protected IElementType getClassElementType() {
    return JSStubElementTypes.CLASS;
  }

  /** One member of a class body. */
  protected void parseClassMember() {
    parseECMA6ClassMember();
  }

  private void parseECMA6ClassMember() {
    // const members are handled first as variable statements, before any modifiers are read, so
    // they carry no ATTRIBUTE_LIST here.
    final PsiBuilder.Marker classMember = builder.mark();

    if (isECMA6() && builder.getTokenType() == JSTokenTypes.CONST_KEYWORD) {
      parseVarStatementNoMarker(false, classMember);
      return;
    }

    boolean lexerAdvanced = false;

    final IElementType modifier = builder.getTokenType();
    final PsiBuilder.Marker attrList = builder.mark();

    // A modifier is consumed only when the next token is a property name. A word like static that
    // is used as the member's own name, for example "static() {}", therefore stays as the name.
    // "public static foo() {}" consumes both public and static.
    if ((modifier == JSTokenTypes.STATIC_KEYWORD ||
         modifier == JSTokenTypes.PUBLIC_KEYWORD ||
         modifier == JSTokenTypes.PRIVATE_KEYWORD)
        && JSTokenTypes.JS_PROPERTY_NAME_TOKENS_SET.contains(builder.lookAhead(1))) {
      builder.advanceLexer(); // modifier

      if (builder.getTokenType() == JSTokenTypes.STATIC_KEYWORD &&
          JSTokenTypes.JS_PROPERTY_NAME_TOKENS_SET.contains(builder.lookAhead(1))) {
        builder.advanceLexer(); // modifier
      }

      lexerAdvanced = true;
    }

    // The attribute list is closed even when it is empty, so every member past the const check
    // starts with one.
    attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);

    IElementType nextToken = builder.getTokenType();
    // A mixin entry is the keyword, an optional identifier name and then a semicolon or line
    // break, closed as MIXIN_STATEMENT.
    if (nextToken == JSTokenTypes.MIXIN_KEYWORD) {
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
        myJavaScriptParser.getExpressionParser().buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
      }
      forceCheckForSemicolon();
      classMember.done(JSElementTypes.MIXIN_STATEMENT);
    }
    else if (nextToken == JSTokenTypes.VAR_KEYWORD && isECMA6()) {
      parseVarStatementNoMarker(false, classMember);
    }
    else if (nextToken == JSTokenTypes.GET_KEYWORD ||
             nextToken == JSTokenTypes.SET_KEYWORD ||
             (nextToken == JSTokenTypes.FUNCTION_KEYWORD && isECMA6()) ) {
      myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(false, classMember);
    }
    else if (JSTokenTypes.JS_PROPERTY_NAME_TOKENS_SET.contains(nextToken)) {
      IElementType lookahead = builder.lookAhead(1);
      if (JSTokenTypes.LPAR == lookahead || JSTokenTypes.LT == lookahead) {
        myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(false, classMember);
        checkForSemicolon();
      }
      else {
        parseVarList(false);
        forceCheckForSemicolon();

        classMember.done(JSStubElementTypes.VAR_STATEMENT);
        classMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
      }
    }
    else {
      // Nothing recognised: one token is consumed unless a modifier was already consumed, so the
      // class-body loop always advances. The marker is dropped, and the attribute-list node stays
      // in the tree.
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      if (!lexerAdvanced) {
        builder.advanceLexer();
      }
      classMember.drop();
    }
  }

  /**
   * The trait name is optional. Without an opening brace, an error is reported and the marker is
   * dropped. The body accepts requires statements and function members; any other token is
   * reported and skipped one at a time.
   */
  private void parseTraitNoMarker(final PsiBuilder.Marker trait) {
    LOG.assertTrue(JSTokenTypes.TRAIT_KEYWORD == builder.getTokenType());
    builder.advanceLexer(); // trait

    if (isIdentifierToken(builder.getTokenType())) {
      myJavaScriptParser.getExpressionParser().buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    }

    if( builder.getTokenType() != JSTokenTypes.LBRACE ) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
      trait.drop();
      return;
    }

    builder.advanceLexer(); // lBrace

    while (builder.getTokenType() != JSTokenTypes.RBRACE) {
      if (builder.eof()) {
        builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
        // An unterminated trait is still closed as TRAIT so its parsed members stay grouped,
        // though without the doc-comment edge binders.
        if (trait != null) trait.done(JSStubElementTypes.TRAIT);
        return;
      }
      final IElementType nextToken = builder.getTokenType();

      if (nextToken == JSTokenTypes.REQUIRES_KEYWORD) {
        final PsiBuilder.Marker marker = builder.mark();
        builder.advanceLexer(); // requires

        myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();

        forceCheckForSemicolon();

        marker.done(JSElementTypes.REQUIRES_STATEMENT);
      }
      else if (FUNCTION_LOOKAHEAD_TOKEN_SET.contains(nextToken)) {
        final PsiBuilder.Marker marker = builder.mark();
        myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(false, marker);
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.requires.or.function.name"));
        builder.advanceLexer();
      }
    }

    // The loop above exits only by reaching the closing brace, so this assertion holds whenever
    // control gets here.
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.RBRACE);
    builder.advanceLexer(); // rBrace

    trait.done(JSStubElementTypes.TRAIT);
    trait.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
  }

  /**
   * Returns the marker for a declaration. Outside a function body, it first closes an empty
   * ATTRIBUTE_LIST as the declaration's first child. Inside a function body no attribute list is
   * added.
   */
  protected PsiBuilder.Marker startAttributeListOwner() {
    final PsiBuilder.Marker marker = builder.mark();
    if (!isLocalVarContext()) {
      final PsiBuilder.Marker modifierListMarker = builder.mark();
      modifierListMarker.done(JSStubElementTypes.ATTRIBUTE_LIST);
    }
    return marker;
  }

  /**
   * Returns false and drops the marker when no expression parses, so callers can try something
   * else. On success, a semicolon or a line break must follow.
   */
  private boolean parseExpressionStatement() {
    final PsiBuilder.Marker exprStatement = builder.mark();
    if (myJavaScriptParser.getExpressionParser().parseExpressionOptional()) {
      forceCheckForSemicolon();

      exprStatement.done(JSElementTypes.EXPRESSION_STATEMENT);
      exprStatement.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
      return true;
    }
    else {
      exprStatement.drop();
      return false;
    }
  }

  /**
   * "let (" starts a let-block, with declarations in parentheses followed by a block, closed as
   * LET_STATEMENT. Otherwise the input is rewound to let and parsed as a var statement.
   * parseVarStatementNoMarker asserts that let is one of VAR_MODIFIERS.
   */
  private void parseLetStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LET_KEYWORD);
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer(); // let

    if (builder.getTokenType() == JSTokenTypes.LPAR) {
      parseLetDeclarations();
      parseBlock();
      marker.done(JSElementTypes.LET_STATEMENT);
    }
    else {

      marker.rollbackTo();

      parseVarStatement(false);
    }
  }

  /**
   * Reads comma-separated assignment expressions inside parentheses. The loop ends at the first
   * token that is not a comma, or at the first expression that fails. "(a = 1, b = 2)" yields
   * true, while "(a = 1,)" yields false because the expression after the comma fails.
   */
  boolean parseLetDeclarations() {
    if (builder.getTokenType() != JSTokenTypes.LPAR) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lparen"));
      return false;
    }

    builder.advanceLexer();
    boolean parsedSuccessfully = myJavaScriptParser.getExpressionParser().parseAssignmentExpression();

    if (parsedSuccessfully) {
      do {
        if (builder.getTokenType() != JSTokenTypes.COMMA) break;
        builder.advanceLexer();
      } while ((parsedSuccessfully = myJavaScriptParser.getExpressionParser().parseAssignmentExpression()));
    }

    // The closing-paren check runs before the && so that it happens even when an expression
    // failed.
    return checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen") && parsedSuccessfully;
  }

  /**
   * The tree is EXPRESSION_STATEMENT containing ASSIGNMENT_EXPRESSION, and the assignment node
   * covers everything after default. xml is compared by its text because it is lexed as a plain
   * identifier. If xml is missing, the error is reported but both nodes are still closed.
   */
  private void parseDefaultNsStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.DEFAULT_KEYWORD);

    PsiBuilder.Marker statementMarker = builder.mark();
    PsiBuilder.Marker marker = builder.mark();

    builder.advanceLexer(); // default

    if ((builder.getTokenType() == JSTokenTypes.IDENTIFIER) && "xml".equals(builder.getTokenText())) {
      builder.advanceLexer(); // xml

      if (checkMatches(builder, JSTokenTypes.NAMESPACE_KEYWORD, "javascript.parser.message.expected.namespace") &&
          checkMatches(builder, JSTokenTypes.EQ, "javascript.parser.message.expected.equal")) {
        myJavaScriptParser.getExpressionParser().parseExpression();
      }
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.xml"));
    }
    marker.done(JSElementTypes.ASSIGNMENT_EXPRESSION);

    checkForSemicolon();
    statementMarker.done(JSElementTypes.EXPRESSION_STATEMENT);
  }

  private boolean parseNamespaceNoMarker(@NotNull final PsiBuilder.Marker useNSStatement) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.NAMESPACE_KEYWORD);
    builder.advanceLexer(); // namespace

    // With no name after the keyword, the caller's marker is rolled back, wherever it started,
    // possibly before an attribute list, and false is returned. The optional "= value" accepts the
    // public keyword, a string literal or an identifier expression.
    if (!JSTokenTypes.IDENTIFIER_TOKENS_SET.contains(builder.getTokenType())) {
      useNSStatement.rollbackTo();
      return false;
    }

    myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();

      IElementType tokenType = builder.getTokenType();
      if (tokenType == JSTokenTypes.PUBLIC_KEYWORD) {
        builder.advanceLexer();
      }
      else if (tokenType == JSTokenTypes.STRING_LITERAL || tokenType == JSTokenTypes.IDENTIFIER) {
        myJavaScriptParser.getExpressionParser().parseExpression();
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.string.literal"));
      }
    }

    checkForSemicolon();

    useNSStatement.done(JSStubElementTypes.NAMESPACE_DECLARATION);
    useNSStatement.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
    return true;
  }

  /**
   * Reads the keyword and a string literal. The semicolon is optional, and an error for a missing
   * literal still yields INCLUDE_DIRECTIVE.
   */
  void parseIncludeDirective() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.INCLUDE_KEYWORD);
    PsiBuilder.Marker useNSStatement = builder.mark();

    builder.advanceLexer(); // include
    checkMatches(builder, JSTokenTypes.STRING_LITERAL, "javascript.parser.message.expected.string.literal");

    checkForSemicolon();

    useNSStatement.done(JSStubElementTypes.INCLUDE_DIRECTIVE);
  }

  /**
   * Reads "use namespace a, b.c" as one USE_NAMESPACE_DIRECTIVE. The loop consumes a comma and a
   * name each time. A missing name after a comma ends the loop with an error, and the node is then
   * closed after the optional semicolon. The caller has already checked the use token.
   */
  void parseUseNamespaceDirective() {
    PsiBuilder.Marker useNSStatement = builder.mark();

    builder.advanceLexer(); // use
    if (builder.getTokenType() == JSTokenTypes.NAMESPACE_KEYWORD) {
      builder.advanceLexer(); // namespace

      if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
      }

      while (true) {
        if (builder.getTokenType() != JSTokenTypes.COMMA) {
          checkForSemicolon();

          useNSStatement.done(JSStubElementTypes.USE_NAMESPACE_DIRECTIVE);

          return;
        }
        builder.advanceLexer();
        if (myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) continue;
        builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
        break;

      }
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.namespace"));
    }

    checkForSemicolon();
    useNSStatement.done(JSStubElementTypes.USE_NAMESPACE_DIRECTIVE);
  }

  /**
   * The finally block closes IMPORT_STATEMENT on every path, including the early return when no
   * type name follows import.
   */
  private void parseImportStatement() {
    final PsiBuilder.Marker importStatement = builder.mark();
    try {
      builder.advanceLexer(); // import

      final PsiBuilder.Marker nsAssignment = builder.mark();

      if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName(true)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
        nsAssignment.drop();
        return;
      }

      // "import a = b.C" wraps both names in an ASSIGNMENT_EXPRESSION. Without = that marker is
      // dropped and the name stands alone.
      if (builder.getTokenType() == JSTokenTypes.EQ) {
        builder.advanceLexer();
        if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
          builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
        }
        nsAssignment.done(JSElementTypes.ASSIGNMENT_EXPRESSION);
      }
      else {
        nsAssignment.drop();
      }

      checkForSemicolon();
    }
    finally {
      importStatement.done(JSStubElementTypes.IMPORT_STATEMENT);
    }
  }

  /**
   * In ECMA6, class goes to the ES6 parser. In other cases, both class and interface are closed as
   * CLASS. The body is parsed as PACKAGE_OR_CLASS_BODY, so members are direct children of the
   * class node.
   */
  protected void parseClassOrInterfaceNoMarker(@NotNull final PsiBuilder.Marker clazz) {
    if (isECMA6() && builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD) {
      parseECMA6ClassNoMarker(clazz);
      return;
    }

    String methodEmptiness = builder.getUserData(FunctionParser.methodsEmptinessKey);

    try {
      final IElementType tokenType = builder.getTokenType();
      LOG.assertTrue(JSTokenTypes.CLASS_KEYWORD == tokenType || JSTokenTypes.INTERFACE_KEYWORD == tokenType);
      // For an interface, the method-emptiness flag is set and withinInterfaceKey is marked, so
      // nested var statements are reported. The finally block restores the saved flag and sets
      // withinInterfaceKey to null.
      if (builder.getTokenType() == JSTokenTypes.INTERFACE_KEYWORD) {
        builder.putUserData(FunctionParser.methodsEmptinessKey, "a");
        builder.putUserData(withinInterfaceKey, "");
      }
      builder.advanceLexer(); // class | interface

      if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
      }

      if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
        parseReferenceList();
      }

      if (builder.getTokenType() == JSTokenTypes.IMPLEMENTS_KEYWORD) {
        parseReferenceList();
      }

      parseBlockOrFunctionBody(BlockType.PACKAGE_OR_CLASS_BODY);

      clazz.done(JSStubElementTypes.CLASS);
      clazz.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
    }
    finally {
      builder.putUserData(FunctionParser.methodsEmptinessKey, methodEmptiness);
      builder.putUserData(withinInterfaceKey, null);
    }
  }

  /**
   * The list type follows the current keyword: extends gives EXTENDS_LIST, and anything else gives
   * IMPLEMENTS_LIST.
   */
  protected void parseReferenceList() {
    parseReferenceList(builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD ? JSStubElementTypes.EXTENDS_LIST : JSStubElementTypes.IMPLEMENTS_LIST);
  }

  /** The list after extends or implements, ended as the given type; each name is a member node of it. */
  protected void parseReferenceList(IElementType listType) {
    // The first name is required. After each comma, the next token must be an identifier before a
    // member is parsed. "implements A, B" becomes one IMPLEMENTS_LIST with two member nodes. The
    // list node is closed even after an error.
    final IElementType tokenType = builder.getTokenType();
    LOG.assertTrue(tokenType == JSTokenTypes.EXTENDS_KEYWORD || tokenType == JSTokenTypes.IMPLEMENTS_KEYWORD);
    final PsiBuilder.Marker referenceList = builder.mark();
    builder.advanceLexer(); // extends | implements

    if (parseReferenceListMember()) {
      while (true) {
        if (builder.getTokenType() != JSTokenTypes.COMMA) break;
        builder.advanceLexer(); // ,

        if (!isIdentifierToken(builder.getTokenType())) {
          builder.error(JSBundle.message("javascript.parser.message.expected.type.name"));
          break;
        }
        if (parseReferenceListMember()) continue;

        break;
      }
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.type.name"));
    }

    referenceList.done(listType);
  }

  /** One name of a reference list, under a member node; no node when no name is there. */
  protected boolean parseReferenceListMember() {
    // The same EXTENDS_LIST_MEMBER type is used for both extends and implements lists.
    final PsiBuilder.Marker member = builder.mark();
    final boolean result = myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
    if (result) member.done(JSStubElementTypes.EXTENDS_LIST_MEMBER);
    else member.drop();
    return result;
  }

  /**
   * Parses one try block, then any number of catch blocks, then an optional finally block. No
   * check requires at least one catch or finally.
   */
  private void parseTryStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.TRY_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();

    builder.advanceLexer(); // try

    parseBlock();
    while (builder.getTokenType() == JSTokenTypes.CATCH_KEYWORD) {
      parseCatchBlock();
    }
    if (builder.getTokenType() == JSTokenTypes.FINALLY_KEYWORD) {
      builder.advanceLexer(); // finally
      parseBlock();
    }

    statement.done(JSElementTypes.TRY_STATEMENT);
  }

  /**
   * Parses the parameter in one of three forms: "catch (e)", a typed parameter read by
   * tryParseType, or the conditional form "catch (e if e instanceof T)". In the conditional form,
   * the name after if must have the same token type as the first name. FORMAL_PARAMETER covers the
   * name together with its type or condition.
   */
  private void parseCatchBlock() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.CATCH_KEYWORD);
    final PsiBuilder.Marker block = builder.mark();

    builder.advanceLexer(); // catch

    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    final IElementType identifierType = builder.getTokenType();
    if (JSTokenTypes.IDENTIFIER_TOKENS_SET.contains(identifierType)) {
      final PsiBuilder.Marker param = builder.mark();
      builder.advanceLexer(); // identifier

      if (!myJavaScriptParser.getExpressionParser().tryParseType()) {
        if (builder.getTokenType() == JSTokenTypes.IF_KEYWORD) {
          builder.advanceLexer(); // if

          checkMatches(builder, identifierType, "javascript.parser.message.expected.identifier");
          checkMatches(builder, JSTokenTypes.INSTANCEOF_KEYWORD, "javascript.parser.message.expected.instanceof");
          checkMatches(builder, JSTokenTypes.IDENTIFIER, "javascript.parser.message.expected.identifier");
        }
      }

      param.done(JSStubElementTypes.FORMAL_PARAMETER);
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.parameter.name"));
    }
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    parseBlock();

    block.done(JSElementTypes.CATCH_BLOCK);
  }

  /**
   * A line break right after throw is an error, and no expression is read. Otherwise the
   * expression and an optional semicolon are parsed.
   */
  private void parseThrowStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.THROW_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();

    builder.advanceLexer(); //throw
    if (!hasSemanticLinefeedBefore(builder)) {
      myJavaScriptParser.getExpressionParser().parseExpression();
      checkForSemicolon();
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }

    statement.done(JSElementTypes.THROW_STATEMENT);
  }

  /**
   * Clauses are parsed until the closing brace. At the end of input the error is reported and
   * SWITCH_STATEMENT is still closed. parseCaseOrDefaultClause always consumes its first token, so
   * this loop advances.
   */
  private void parseSwitchStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.SWITCH_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();

    builder.advanceLexer(); // switch

    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();

    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace");

    while (builder.getTokenType() != JSTokenTypes.RBRACE) {
      if (builder.eof()) {
        builder.error(JSBundle.message("javascript.parser.message.unexpected.end.of.file"));
        statement.done(JSElementTypes.SWITCH_STATEMENT);
        return;
      }

      parseCaseOrDefaultClause();
    }
    builder.advanceLexer(); // rBrace

    statement.done(JSElementTypes.SWITCH_STATEMENT);
  }

  private void parseCaseOrDefaultClause() {
    final IElementType firstToken = builder.getTokenType();
    final PsiBuilder.Marker clause = builder.mark();
    // A token that is neither case nor default is reported but still consumed, and it still opens
    // a CASE_CLAUSE. Its statements then run until the next case, default, closing brace or end of
    // input.
    if (firstToken != JSTokenTypes.CASE_KEYWORD && firstToken != JSTokenTypes.DEFAULT_KEYWORD) {
      builder.error(JSBundle.message("javascript.parser.message.expected.catch.or.default"));
    }
    builder.advanceLexer();

    if (firstToken == JSTokenTypes.CASE_KEYWORD) {
      myJavaScriptParser.getExpressionParser().parseExpression();
    }

    checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon");

    while (true) {
      final IElementType token = builder.getTokenType();
      if (token == null || token == JSTokenTypes.CASE_KEYWORD || token == JSTokenTypes.DEFAULT_KEYWORD || token == JSTokenTypes.RBRACE) {
        break;
      }
      else {
        parseStatement();
      }
    }

    clause.done(JSElementTypes.CASE_CLAUSE);
  }

  /**
   * Parenthesised expression followed by one statement body. Each missing parenthesis is reported
   * by checkMatches, and the node is still closed.
   */
  private void parseWithStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.WITH_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer(); // with

    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();

    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    parseStatement();

    statement.done(JSElementTypes.WITH_STATEMENT);
  }

  /**
   * A line break right after return ends the statement with no expression. "return\nx" gives an
   * empty return followed by a separate statement for x.
   */
  private void parseReturnStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.RETURN_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer(); // return

    final boolean hasNewLine = hasSemanticLinefeedBefore(builder);
    if (!hasNewLine) {
      myJavaScriptParser.getExpressionParser().parseExpressionOptional();
      checkForSemicolon();
    }
    statement.done(JSElementTypes.RETURN_STATEMENT);
  }

  /**
   * A label is taken only when it sits on the same line as break. The statement then ends with an
   * optional semicolon.
   */
  private void parseBreakStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.BREAK_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer(); // break
    if (!hasSemanticLinefeedBefore(builder) && builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
      builder.advanceLexer();
    }

    checkForSemicolon();
    statement.done(JSElementTypes.BREAK_STATEMENT);
  }

  /**
   * Same shape as break: an optional same-line label, then an optional semicolon.
   */
  private void parseContinueStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.CONTINUE_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer(); // continue
    if (!hasSemanticLinefeedBefore(builder) && builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
      builder.advanceLexer();
    }

    checkForSemicolon();
    statement.done(JSElementTypes.CONTINUE_STATEMENT);
  }

  /**
   * doParseStatement calls this only when the token is do, while or for.
   */
  private void parseIterationStatement() {
    final IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.DO_KEYWORD) {
      parseDoWhileStatement();
    }
    else if (tokenType == JSTokenTypes.WHILE_KEYWORD) {
      parseWhileStatement();
    }
    else if (tokenType == JSTokenTypes.FOR_KEYWORD) {
      parseForStatement();
    }
    else {
      LOG.error("Unknown iteration statement");
    }
  }

  /**
   * The node type depends on the header form: FOR_IN_STATEMENT for in or of, and FOR_STATEMENT
   * otherwise.
   */
  private void parseForStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.FOR_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();

    boolean forin = parseForLoopHeader();

    parseStatement();

    statement.done(forin ? JSElementTypes.FOR_IN_STATEMENT : JSElementTypes.FOR_STATEMENT);
  }

  /**
   * Consumes "for", an optional "each" and the parenthesised header, and returns true for the
   * in/of form. A var initializer is parsed in for context, which reads no semicolon and parses
   * initializers with allowIn false. "for (var k in obj)" gives a var statement for k, then in,
   * and returns true. "for (;;)" reads two semicolons with empty optional parts.
   */
  public boolean parseForLoopHeader() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.FOR_KEYWORD);
    builder.advanceLexer(); // for
    boolean hasEach = builder.getTokenType() == JSTokenTypes.EACH_KEYWORD;
    if (hasEach) builder.advanceLexer();

    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");

    boolean empty;
    if (JSTokenTypes.VAR_MODIFIERS.contains(builder.getTokenType())) {
      parseVarStatement(true);
      empty = false;
    }
    else {
      empty = !myJavaScriptParser.getExpressionParser().parseExpressionOptional(false, false);
    }

    boolean forin = false;
    if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
      builder.advanceLexer();
      myJavaScriptParser.getExpressionParser().parseExpressionOptional();
      if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
        builder.advanceLexer();
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.semicolon"));
      }
      myJavaScriptParser.getExpressionParser().parseExpressionOptional();
    }
    else if (builder.getTokenType() == JSTokenTypes.IN_KEYWORD || builder.getTokenType() ==
                                                                  JSTokenTypes.OF_KEYWORD) {
      forin = true;
      // A for-in or for-of with nothing on the left side is reported, but the right side is still
      // parsed.
      if (empty) {
        builder.error(
          JSBundle.message("javascript.parser.message.expected.forloop.left.hand.side.expression.or.variable.declaration"));
      }
      builder.advanceLexer();
      myJavaScriptParser.getExpressionParser().parseExpression();
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.forloop.in.or.semicolon"));
    }

    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    return forin;
  }

  private void parseWhileStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.WHILE_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();

    builder.advanceLexer(); // while

    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");

    parseStatement();

    statement.done(JSElementTypes.WHILE_STATEMENT);
  }

  private void parseDoWhileStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.DO_KEYWORD);
    final PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer(); // do

    parseStatement();

    checkMatches(builder, JSTokenTypes.WHILE_KEYWORD, "javascript.parser.message.expected.while.keyword");
    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");

    checkForSemicolon();
    statement.done(JSElementTypes.DOWHILE_STATEMENT);
  }

  /**
   * Parses an else-if chain with a loop rather than recursion. The marker of each if that is
   * followed by else if is saved, and after the last branch the markers are closed from innermost
   * to outermost, which nests the IF_STATEMENT nodes. "if (a) x; else if (b) y; else z;" closes
   * the inner if first, then the outer one. Markers past MAX_TREE_DEPTH are dropped, so a very
   * long chain nests only up to that depth.
   */
  private void parseIfStatement() {
    List<PsiBuilder.Marker> ifMarkers = null;
    PsiBuilder.Marker stmt;

    while (true) {
      LOG.assertTrue(builder.getTokenType() == JSTokenTypes.IF_KEYWORD);
      stmt = builder.mark();

      parseIfStatementHeader();

      parseStatement();
      if (builder.getTokenType() != JSTokenTypes.ELSE_KEYWORD) {
        break;
      }
      builder.advanceLexer();

      if (builder.getTokenType() != JSTokenTypes.IF_KEYWORD) {
        parseStatement();
        break;
      }

      if (ifMarkers == null) ifMarkers = new ArrayList<PsiBuilder.Marker>();
      if (ifMarkers.size() < MAX_TREE_DEPTH) ifMarkers.add(stmt);
      else stmt.drop();
    }

    stmt.done(JSElementTypes.IF_STATEMENT);
    if (ifMarkers != null) {
      for (int i = ifMarkers.size() - 1; i >= 0; --i) {
        ifMarkers.get(i).done(JSElementTypes.IF_STATEMENT);
      }
    }
  }

  public void parseIfStatementHeader() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.IF_KEYWORD);
    builder.advanceLexer(); // if

    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();

    // Any run of || or == tokens left after the condition expression is consumed without an error,
    // before the closing-paren check.
    while (builder.getTokenType() == JSTokenTypes.OROR || builder.getTokenType() == JSTokenTypes.EQEQ) {
      builder.advanceLexer();
    }

    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
  }

  protected void parseEmptyStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.SEMICOLON);
    final PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer(); // semicolon
    statement.done(JSElementTypes.EMPTY_STATEMENT);
  }

  private void parseVarStatement(boolean inForInitializationContext) {
    parseVarStatementNoMarker(inForInitializationContext, builder.mark());
  }

  /**
   * Consumes the var, const or let keyword and then the declaration list. Outside a for header, a
   * semicolon or line break must follow. Inside an interface body, the error is reported but
   * parsing continues normally.
   */
  protected void parseVarStatementNoMarker(boolean inForInitializationContext, @NotNull final PsiBuilder.Marker var) {
    IElementType declType = builder.getTokenType();
    LOG.assertTrue(JSTokenTypes.VAR_MODIFIERS.contains(declType));
    if (builder.getUserData(withinInterfaceKey) != null) {
      builder.error(JSBundle.message("interface.should.have.no.variable.declarations"));
    }
    builder.advanceLexer(); // var

    parseVarList(inForInitializationContext);

    if (!inForInitializationContext) forceCheckForSemicolon();

    var.done(JSStubElementTypes.VAR_STATEMENT);
    var.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
  }

  /**
   * Always parses at least one declaration and continues while a comma follows. Inside a for
   * header, allowIn is false for each declaration.
   */
  protected void parseVarList(boolean inForInitializationContext) {
    boolean first = true;
    do {
      if (!first) checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.comma");
      else first = false;
      parseVarDeclaration(!inForInitializationContext);
    }
    while (builder.getTokenType() == JSTokenTypes.COMMA);
  }

  /**
   * Consumes a semicolon if one is present and reports nothing when it is missing. The return
   * value tells callers whether a semicolon was found.
   */
  public boolean checkForSemicolon() {
    IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.SEMICOLON) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }

  /**
   * Reports an error only when there is neither a semicolon nor a line break before the current
   * token. "a = 1 b = 2" is an error, while "a = 1" followed by a line break and "b = 2" is not.
   */
  public void forceCheckForSemicolon() {
    boolean b = checkForSemicolon();
    if (!b && !hasSemanticLinefeedBefore(builder)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.newline.or.semicolon"));
    }
  }

  /**
   * A destructuring pattern such as "{a, b} = obj" is tried first. That path reads only an
   * optional initializer and opens no variable marker here. Otherwise the order is name, optional
   * type, optional initializer, and the node is LOCAL_VARIABLE inside a function body or VARIABLE
   * elsewhere.
   */
  public void parseVarDeclaration(final boolean allowIn) {
    if (myJavaScriptParser.getFunctionParser().tryParseDestructuringPrimaryExpression(false)) {
      if (builder.getTokenType() == JSTokenTypes.EQ) parseVariableInitializer(allowIn);
      return;
    }

    PsiBuilder.Marker var = builder.mark();

    if (!parseVarName(var)) return;

    myJavaScriptParser.getExpressionParser().tryParseType();

    if (builder.getTokenType() == JSTokenTypes.EQ) {
      parseVariableInitializer(allowIn);
    }

    var.done(isLocalVarContext() ? JSElementTypes.LOCAL_VARIABLE : JSStubElementTypes.VARIABLE);
    var.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
  }

  /**
   * A non-identifier is reported and consumed, the marker is dropped and false is returned, so the
   * declaration is abandoned. ECMAL4 accepts a qualified name here; other dialects take a single
   * token.
   */
  protected boolean parseVarName(PsiBuilder.Marker var) {
    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.variable.name"));
      builder.advanceLexer();
      var.drop();
      return false;
    }

    if (isECMAL4()) {
      myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
    }
    else {
      builder.advanceLexer();
    }
    return true;
  }

  /**
   * True while the localVarsKey flag is set, which happens inside a function or arrow-function
   * body.
   */
  boolean isLocalVarContext() {
    return builder.getUserData(localVarsKey) != null;
  }

  private void parseVariableInitializer(boolean allowIn) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.EQ);
    builder.advanceLexer(); // eq

    // allowIn is false only for declarations in a for header, where the initializer is parsed
    // through the false-argument overload.
    if (allowIn) {
      if (!myJavaScriptParser.getExpressionParser().parseAssignmentExpression()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
    }
    else {
      if (!myJavaScriptParser.getExpressionParser().parseAssignmentExpression(false)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
    }
  }

  public void parseBlock() {
    parseBlockOrFunctionBody(BlockType.BLOCK);
  }

  /** Whether the lexer advanced. */
  public boolean parseFunctionBody() {
    // The result is true when the body consumed any input. It is false when there was no brace and
    // no expression body, in which case the block marker was rolled back.
    int start = builder.getCurrentOffset();
    parseBlockOrFunctionBody(BlockType.FUNCTION_BODY);
    return builder.getCurrentOffset() > start;
  }

  /**
   * Selects four things: whether a BLOCK_STATEMENT marker is opened, whether an expression may
   * stand in for the body, whether the local-variable flag is set, and which parser handles each
   * inner statement.
   */
  public enum BlockType {
    FUNCTION_BODY,
    ARROW_FUNCTION_BODY,
    BLOCK,
    PACKAGE_OR_CLASS_BODY
  }

  protected void parseBlockOrFunctionBody(BlockType type) {
    // Package and class bodies get no BLOCK_STATEMENT node, so their contents attach directly to
    // the enclosing package or class node.
    PsiBuilder.Marker block = (type == BlockType.PACKAGE_OR_CLASS_BODY) ? null : builder.mark();
    parseBlockNoMarker(type, block);
  }

  private void parseBlockNoMarker(BlockType type, PsiBuilder.Marker block) {
    // Arrow bodies, and function bodies in dialects with EXPRESSION_CLOSURES, may be a bare
    // expression, as in "x => x + 1". The block marker is then dropped so only the expression node
    // stays. Otherwise the marker is rolled back and the missing brace is reported.
    if (builder.getTokenType() != JSTokenTypes.LBRACE) {
      final DialectOptionHolder dialect = builder.getUserData(JS_DIALECT_KEY);
      boolean allowExpressionAsFunctionBody = type == BlockType.ARROW_FUNCTION_BODY ||
                                              type == BlockType.FUNCTION_BODY && dialect != null && dialect
        .hasFeature(JSLanguageFeature.EXPRESSION_CLOSURES);

      if (allowExpressionAsFunctionBody && myJavaScriptParser.getExpressionParser().parseAssignmentExpression()) {
        if (block != null) block.drop();
      }
      else {
        if (block != null) block.rollbackTo();
        builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
      }
      return;
    }

    builder.advanceLexer(); // lbrace

    // Only the body that actually sets the flag clears it again. An inner function body therefore
    // leaves the flag in place for the outer one.
    boolean localVarsWasSet = false;
    if (type == BlockType.FUNCTION_BODY || type == BlockType.ARROW_FUNCTION_BODY) {
      boolean isLocalVars = isLocalVarContext();

      if (!isLocalVars) {
        builder.putUserData(localVarsKey, "");
        localVarsWasSet = true;
      }
    }

    try {
      while (builder.getTokenType() != JSTokenTypes.RBRACE) {
        // An unterminated block is still closed as BLOCK_STATEMENT. The finally block clears the
        // local-variable flag on this return as well.
        if (builder.eof()) {
          builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
          if (block != null) block.done(JSElementTypes.BLOCK_STATEMENT);

          return;
        }
        // Function bodies parse source elements, plain blocks parse statements, and package or
        // class bodies parse statements that may include classes.
        if (type == BlockType.FUNCTION_BODY || type == BlockType.ARROW_FUNCTION_BODY) parseSourceElement();
        else if (type == BlockType.BLOCK) parseStatement();
        else parsePackageBodyStatement();
      }
    }
    finally {
      if (localVarsWasSet) builder.putUserData(localVarsKey, null);
    }

    // Consumes the closing brace and closes the block. By this point the finally block has already
    // cleared the local-variable flag if this body had set it.
    builder.advanceLexer(); // rbrace
    if (block != null) block.done(JSElementTypes.BLOCK_STATEMENT);
  }
}
