/*
 * Turns a token stream into a PsiBuilder marker tree for JavaScript statements, variable and class
 * declarations, and ES module import/export syntax. parseStatement looks at the first token and
 * hands off to a per-statement method. Each such method opens a marker, consumes tokens, calls
 * back into parseStatement for nested bodies, and closes the marker with an element type.
 * Expressions, functions and types go to the parser's expressionParser, functionParser and
 * typeParser. Subclasses change dialect behaviour by overriding the open hooks and element-type
 * properties. Shared state sits in builder user data (the interface key, the block-body flag and
 * the function parser's methods-emptiness key), and it must be saved and restored around nested
 * work.
 */
package com.intellij.lang.javascript.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.WhitespacesBinders
import com.intellij.lang.ecmascript6.parsing.ES6Parser
import com.intellij.lang.javascript.BasicJavaScriptStubElementTypes
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSKeywordSets
import com.intellij.lang.javascript.JSLexerUtil
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptCoreBundle
import com.intellij.lang.javascript.types.JSBlockStatementElementTypeFactory
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/**
 * Generic over the concrete parser type so that subclasses can reach dialect members of parser;
 * builder and parser are the inherited fields that every method here reads and advances.
 */
open class StatementParser<T : JavaScriptParser>(parser: T) : JavaScriptParserBase<T>(parser) {
    /**
     * Checks run in a fixed order: keyword statements first, then attribute-prefixed declarations,
     * then function declarations, labels and finally expression statements. The fallback reports
     * an error and, when nothing was consumed, skips one token, so that loops that call this
     * method repeatedly still make progress.
     */
    open fun parseStatement() {
        // Recorded so that the error path at the end can tell whether any branch consumed tokens
        // before failing.
        val startOffset = builder.currentOffset
        val firstToken = builder.tokenType
        // A null token type means the end of input; the error is reported without advancing,
        // because there is nothing left to skip.
        if (firstToken == null) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.statement"))
            return
        }
        if (firstToken == JSTokenTypes.LBRACE) {
            parseBlock()
            return
        }
        if (firstToken === JSTokenTypes.SEMICOLON) {
            parseEmptyStatement()
            return
        }
        if (firstToken === JSTokenTypes.IF_KEYWORD) {
            parseIfStatement()
            return
        }
        // The do, while and for keywords share one entry point, which dispatches again on the same
        // token.
        if (firstToken === JSTokenTypes.DO_KEYWORD || firstToken === JSTokenTypes.WHILE_KEYWORD
            || firstToken === JSTokenTypes.FOR_KEYWORD
        ) {
            parseIterationStatement()
            return
        }
        if (firstToken === JSTokenTypes.CONTINUE_KEYWORD) {
            parseContinueStatement()
            return
        }
        if (firstToken === JSTokenTypes.BREAK_KEYWORD) {
            parseBreakStatement()
            return
        }
        if (firstToken === JSTokenTypes.RETURN_KEYWORD) {
            parseReturnStatement()
            return
        }
        if (firstToken === JSTokenTypes.WITH_KEYWORD) {
            parseWithStatement()
            return
        }

        // a statement starting with yield is always parsed as an expression statement
        if (firstToken === JSTokenTypes.YIELD_KEYWORD) {
            parseExpressionStatement()
            return
        }
        if (firstToken === JSTokenTypes.SWITCH_KEYWORD) {
            parseSwitchStatement()
            return
        }
        if (firstToken === JSTokenTypes.THROW_KEYWORD) {
            parseThrowStatement()
            return
        }
        if (firstToken === JSTokenTypes.TRY_KEYWORD) {
            parseTryStatement()
            return
        }
        // debugger takes no operand, so the marker covers only the keyword and the semicolon
        // check.
        if (firstToken === JSTokenTypes.DEBUGGER_KEYWORD) {
            val marker = builder.mark()
            builder.advanceLexer()
            forceCheckForSemicolon()
            marker.done(JSElementTypes.DEBUGGER_STATEMENT)
            return
        }

        // Read once because the attribute, declaration and function-start checks below all go
        // through it.
        val functionParser = parser.functionParser

        // this can be start of source elements
        if (JSTokenTypes.IDENTIFIER === firstToken || isPossibleStartStatementModifier(firstToken)
            || JSTokenTypes.LBRACKET === firstToken && isECMAL4()
            || JSTokenTypes.AT === firstToken && functionParser.hasSupportDecorators()
        ) {
            // This marker must end on every path: it is given to a declaration parser, dropped, or
            // rolled back so that the statement is read again from its first token.
            val marker = builder.mark()
            // parseAttributesList and the declaration parsers can change this key; the finally
            // block puts the saved value back on every exit from the try, including the early
            // returns.
            val saveData = builder.getUserData(FunctionParser.methodsEmptinessKey)
            // When an attribute list is parsed, the token that follows it picks the declaration
            // kind; otherwise the marker is rolled back and the tokens are read again by the
            // checks further down.
            if (functionParser.parseAttributesList()) {
                try {
                    // The marker is dropped rather than rolled back, so the parsed attribute
                    // tokens stay in the tree without a declaration node around them.
                    if (builder.eof()) { // "public" etc
                        marker.drop()
                        return
                    }
                    val tokenType = builder.tokenType
                    if (tokenType === JSTokenTypes.FUNCTION_KEYWORD) {
                        functionParser.parseFunctionNoMarker(FunctionParser.Context.SOURCE_ELEMENT, marker)
                        return
                    }
                    // For example `public export default x` reuses the marker that already covers
                    // the attributes as the EXPORT_DEFAULT_ASSIGNMENT node.
                    if (isExportDefault()) {
                        parseES6ExportDefaultAssignmentNoMarker(marker)
                        return
                    }
                    // The using keyword is left out of this set because `using` needs the
                    // lookahead check in isUsingDeclaration.
                    if (JSTokenTypes.VAR_MODIFIERS_WITHOUT_USING.contains(tokenType)) {
                        parseVarStatementNoMarker(false, marker)
                        return
                    }
                    // Subclasses get to claim the marker here, after function, export and var and
                    // before class, interface and decorator; the base hook declines.
                    if (parseDialectSpecificSourceElements(marker)) {
                        return
                    }
                    if (tokenType === JSTokenTypes.CLASS_KEYWORD || tokenType === JSTokenTypes.INTERFACE_KEYWORD) {
                        parseClassOrInterfaceNoMarker(marker)
                        return
                    }
                    // decorator counts as a declaration only when `@` follows it; otherwise it
                    // falls through with the other identifiers.
                    if (tokenType === JSTokenTypes.DECORATOR_KEYWORD && builder.lookAhead(1) === JSTokenTypes.AT) {
                        parseES6DecoratorDeclaration(marker)
                        return
                    }
                    // The key is cleared before the rollback so that reparsing does not see values
                    // set while reading the attributes; the finally block restores the saved value
                    // afterwards.
                    builder.putUserData(FunctionParser.methodsEmptinessKey, null)
                    // If the statement began with a plain identifier, treating it as an attribute
                    // was a guess. For example in `foo();`, rolling back lets `foo` be read below
                    // as a function start, a label or an expression.
                    if (firstToken === JSTokenTypes.IDENTIFIER) {
                        marker.rollbackTo()
                    } else {
                        // A `::` after the modifiers means an expression; if that expression
                        // fails, control falls through to the function and label checks and then
                        // to the error.
                        if (JSTokenTypes.COLON_COLON === builder.tokenType) {
                            marker.rollbackTo()
                            if (parseExpressionStatement()) return
                        } else {
                            // The consumed modifiers stay in the tree without a wrapper, and
                            // parsing goes on with the checks below from the token after them.
                            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.declaration"))
                            marker.drop()
                        }
                    }
                } finally {
                    builder.putUserData(FunctionParser.methodsEmptinessKey, saveData)
                }
            } else marker.rollbackTo()
        } else {
            // Tokens that are not identifiers or modifiers can still start a declaration directly;
            // each such branch gets an owner marker that already holds an empty attribute list.
            if (firstToken === JSTokenTypes.CLASS_KEYWORD || firstToken === JSTokenTypes.INTERFACE_KEYWORD) {
                parseClassOrInterfaceNoMarker(startAttributeListOwner())
                return
            }
            if (firstToken === JSTokenTypes.DECORATOR_KEYWORD && builder.lookAhead(1) === JSTokenTypes.AT) {
                parseES6DecoratorDeclaration(startAttributeListOwner())
                return
            }
            // This catches `let`, `const` and `var`, and also `using x` or `await using x` when
            // the binding name is on the same line.
            if (JSTokenTypes.VAR_MODIFIERS_WITHOUT_USING.contains(firstToken) || isUsingDeclaration(false)) {
                parseVarStatementNoMarker(false, startAttributeListOwner())
                return
            }
            // Only ECMAL4 parses a bare function keyword here; other dialects reach
            // isFunctionDeclarationStart below.
            if (firstToken === JSTokenTypes.FUNCTION_KEYWORD && isECMAL4()) {
                functionParser.parseFunctionNoMarker(FunctionParser.Context.SOURCE_ELEMENT, startAttributeListOwner())
                return
            }
        }
        // Skipped when an earlier branch returned; also reached after failed attribute attempts,
        // with the builder wherever that attempt left it.
        if (functionParser.isFunctionDeclarationStart()) {
            functionParser.parseFunctionDeclaration()
            return
        }
        // Label detection needs two tokens of lookahead: for `outer: for (...)` the name and colon
        // are consumed, the loop is parsed recursively, and both are wrapped in a
        // LABELED_STATEMENT. Any other second token rolls back to the identifier.
        if (isIdentifierToken(firstToken)) {
            val statement = builder.mark()
            builder.advanceLexer()
            val secondToken = builder.tokenType
            if (secondToken === JSTokenTypes.COLON) {
                builder.advanceLexer()
                parseStatement()
                statement.done(JSElementTypes.LABELED_STATEMENT)
                return
            }
            statement.rollbackTo()
        }
        // A leftover function keyword is not read as an expression statement; it goes straight to
        // the error below.
        if (firstToken !== JSTokenTypes.FUNCTION_KEYWORD) {
            if (parseExpressionStatement()) return
        }
        // Reached when every branch failed or an expression statement could not start at the
        // current token.
        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.statement"))
        // A token is skipped only when startOffset shows that nothing was consumed. When the
        // block-body flag is set, a `}` is not skipped.
        if (builder.currentOffset == startOffset && (builder.tokenType !== JSTokenTypes.RBRACE
                    || builder.getUserData(IS_BLOCK_BODY_CONTEXT) == null)
        ) {
            // inside a block body the closing brace is left to the enclosing block
            builder.advanceLexer()
        }
    }

    /**
     * Accepts `using x` and `await using x` only when hasLineTerminator reports no break at the
     * lookahead offsets tested and the next token is a binding name. Nothing is consumed; it only
     * peeks.
     */
    private fun isUsingDeclaration(forLoop: Boolean): Boolean {
        // In for-loop headers the binding set leaves out `of`, so `for (using of list)` is not
        // taken as a using declaration.
        val bindingIdentifierToken =
            if (forLoop) USING_DECLARATION_BINDING_ID_TOKENS_FOR_LOOP else JSKeywordSets.ES6_IDENTIFIER_TOKENS_SET
        return builder.tokenType === JSTokenTypes.USING_KEYWORD
                && !hasLineTerminator(builder, 1)
                && bindingIdentifierToken.contains(builder.lookAhead(1))
                || builder.tokenType === JSTokenTypes.AWAIT_KEYWORD
                && !hasLineTerminator(builder, 1)
                && builder.lookAhead(1) === JSTokenTypes.USING_KEYWORD
                && !hasLineTerminator(builder, 2)
                && bindingIdentifierToken.contains(builder.lookAhead(2))
    }

    /**
     * Open so that dialects can allow more leading words to start an attribute list.
     */
    protected open fun isPossibleStartStatementModifier(token: IElementType?): Boolean {
        return JSTokenTypes.MODIFIERS.contains(token)
    }

    /**
     * Peeks two tokens and consumes nothing; for `export default` it returns true and for `export
     * {` it returns false.
     */
    fun isExportDefault(): Boolean {
        return builder.tokenType === JSTokenTypes.EXPORT_KEYWORD && builder.lookAhead(1) === JSTokenTypes.DEFAULT_KEYWORD
    }

    /**
     * Contract for overrides: return true only after consuming the declaration and closing or
     * dropping the marker; returning false must leave the marker open and the builder where it
     * was.
     */
    protected open fun parseDialectSpecificSourceElements(marker: PsiBuilder.Marker): Boolean {
        return false
    }

    /**
     * Parses from the class keyword through the closing brace into the given marker. mayOmitName
     * lets a nameless class go without an error, and isExpression picks the expression element
     * type. Outside JS/TS a class keyword must be followed by an identifier; otherwise the keyword
     * is skipped with an error.
     */
    fun parseClassNoMarker(block: PsiBuilder.Marker, mayOmitName: Boolean, isExpression: Boolean) {
        if (!isJSorTS() && !isIdentifierToken(builder.lookAhead(1))) {
            block.drop()
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.statement"))
            builder.advanceLexer()
            return
        }
        LOG.assertTrue(JSTokenTypes.CLASS_KEYWORD === builder.tokenType)
        builder.advanceLexer()
        val classStartToken = builder.tokenType
        // The name is consumed only when isPossibleClassName accepts it. A missing name is an
        // error unless mayOmitName is set, and even then parsing continues if
        // canProceedClassParsing allows it.
        if (isPossibleClassName(classStartToken, mayOmitName)) {
            parser.builder.advanceLexer()
        } else if (!mayOmitName) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.name"))
            // For example in `class 123`, the next token is neither extends nor `{`, so the class
            // is closed right away with only its keyword.
            if (!canProceedClassParsing(classStartToken)) {
                block.done(if (isExpression) classExpressionElementType else classElementType)
                return
            }
        }
        // The order matters: type parameters must come before the heritage clauses, and both must
        // come before the body.
        parser.typeParser.tryParseTypeParameterList()
        parseReferencesList()

        // Class body
        if (builder.tokenType === JSTokenTypes.LBRACE) {
            builder.advanceLexer() // {
            while (builder.tokenType !== JSTokenTypes.RBRACE) {
                if (builder.eof()) {
                    builder.error(JavaScriptCoreBundle.message("javascript.parser.message.missing.rbrace"))
                    break
                }
                // Each member is parsed by the overridable member hook; the loop ends at `}` or at
                // end of input, which is reported as a missing brace.
                parseClassMember()
            }
            builder.advanceLexer() // }
        } else {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.lbrace"))
        }
        // The element type depends only on isExpression; both exits from this method use the same
        // choice.
        block.done(if (isExpression) classExpressionElementType else classElementType)
        // The left binder makes a leading doc comment part of the class node instead of its
        // previous sibling.
        block.setCustomEdgeTokenBinders(JavaScriptParserBase.INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER)
    }

    /**
     * Tokens after which a nameless class can still be parsed; for example `class extends Base {}`
     * gets a name error but is still fully built.
     */
    open fun canProceedClassParsing(elementType: IElementType?): Boolean {
        return elementType === JSTokenTypes.EXTENDS_KEYWORD || elementType === JSTokenTypes.LBRACE
    }

    /**
     * In the base version the mayOmitName argument is ignored; it is there for overrides.
     */
    protected open fun isPossibleClassName(firstElement: IElementType?, mayOmitName: Boolean): Boolean {
        return isIdentifierToken(firstElement)
    }

    /**
     * extends is checked before implements, so `class A extends B implements C` gives two lists in
     * that order.
     */
    protected open fun parseReferencesList() {
        if (builder.tokenType === JSTokenTypes.EXTENDS_KEYWORD) {
            parseReferenceList(classExtendListElementType)
        }
        if (builder.tokenType === JSTokenTypes.IMPLEMENTS_KEYWORD) {
            parseReferenceList(BasicJavaScriptStubElementTypes.IMPLEMENTS_LIST)
        }
    }

    /**
     * These three properties give the node types that parseClassNoMarker and parseReferencesList
     * produce; dialects override them to get their own class nodes.
     */
    protected open val classElementType: IElementType
        get() = BasicJavaScriptStubElementTypes.CLASS

    protected open val classExpressionElementType: IElementType
        get() = BasicJavaScriptStubElementTypes.CLASS_EXPRESSION

    protected open val classExtendListElementType: IElementType
        get() = BasicJavaScriptStubElementTypes.ES6_EXTENDS_LIST

    /**
     * The base version creates an ES6Parser on the same builder and uses its statement parser's
     * member parsing, so the tokens it consumes advance this parser too.
     */
    protected open fun parseClassMember() {
        val statementParser: StatementParser<*> = ES6Parser(builder).statementParser
        statementParser.parseClassMember()
    }

    /**
     * Opens the declaration marker and closes an empty attribute-list marker inside it right away,
     * so that every declaration node has an attribute-list child. The caller must finish the
     * returned outer marker.
     */
    protected open fun startAttributeListOwner(): PsiBuilder.Marker {
        val marker = builder.mark()
        val attributesList = builder.mark()
        // The element type comes from the function parser so that it matches the attribute lists
        // that parseAttributesList builds.
        attributesList.done(parser.functionParser.getAttributeListElementType())
        return marker
    }

    /**
     * Returns false and leaves no node when no expression starts here, so that callers can try
     * something else. On success it needs a semicolon or a line break and then closes
     * EXPRESSION_STATEMENT.
     */
    fun parseExpressionStatement(): Boolean {
        val exprStatement = builder.mark()
        val exprResult = parser.expressionParser.parseExpressionOptional()
        return if (!exprResult) {
            exprStatement.drop()
            false
        } else {
            // The semicolon becomes part of the statement node because it is consumed before done.
            forceCheckForSemicolon()
            exprStatement.done(JSElementTypes.EXPRESSION_STATEMENT)
            exprStatement.setCustomEdgeTokenBinders(
                JavaScriptParserBase.INCLUDE_DOC_COMMENT_AT_LEFT_NO_EXTRA_LINEBREAK,
                WhitespacesBinders.DEFAULT_RIGHT_BINDER
            )
            true
        }
    }

    /**
     * Chooses by the current token; in the base dialect interface is not a declaration and is
     * handed to parseInterfaceNoMarker.
     */
    protected open fun parseClassOrInterfaceNoMarker(clazz: PsiBuilder.Marker) {
        if (builder.tokenType === JSTokenTypes.CLASS_KEYWORD) {
            parseClassNoMarker(clazz, false, false)
        } else {
            assert(builder.tokenType === JSTokenTypes.INTERFACE_KEYWORD)
            parseInterfaceNoMarker(clazz)
        }
    }

    /**
     * The base dialect has no decorator declarations: the owner marker is discarded and one token
     * is skipped so that the caller moves on.
     */
    protected open fun parseES6DecoratorDeclaration(decoratorMark: PsiBuilder.Marker) {
        decoratorMark.drop()
        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.statement"))
        builder.advanceLexer()
    }

    /**
     * The owner marker is dropped, so its empty attribute list is left in the tree without a
     * wrapper, and `interface` is parsed again as the start of an expression statement.
     */
    protected open fun parseInterfaceNoMarker(clazz: PsiBuilder.Marker) {
        clazz.drop()
        if (!parseExpressionStatement()) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.statement"))
            builder.advanceLexer()
        }
    }

    /**
     * Consumes the extends or implements keyword and then comma-separated qualified names. For
     * example `implements A, B` gives two member nodes inside one list node with doneToken as its
     * type. A comma followed by something other than an identifier ends the list with an error.
     */
    fun parseReferenceList(doneToken: IElementType) {
        val referenceList = builder.mark()

        // consume implements / extends keyword
        builder.advanceLexer()
        // The first member is not checked for an identifier first; parseQualifiedTypeName decides,
        // and if it fails only the error is reported.
        if (parseReferenceListMember()) {
            while (builder.tokenType === JSTokenTypes.COMMA) {
                builder.advanceLexer()
                if (!isIdentifierToken(builder.tokenType)) {
                    builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.type.name"))
                    break
                }
                if (!parseReferenceListMember()) break
            }
        } else {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.type.name"))
        }
        referenceList.done(doneToken)
    }

    /**
     * The member marker is closed only on success, so a failed attempt leaves no empty
     * EXTENDS_LIST_MEMBER node.
     */
    protected open fun parseReferenceListMember(): Boolean {
        val startRefMember = builder.mark()
        val result = parser.typeParser.parseQualifiedTypeName()
        if (result) {
            startRefMember.done(BasicJavaScriptStubElementTypes.EXTENDS_LIST_MEMBER)
        } else startRefMember.drop()
        return result
    }

    /**
     * Handles both `try {..}` and the resource form `try (const r = ..) {..}`; any number of catch
     * blocks may follow.
     */
    private fun parseTryStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.TRY_KEYWORD)
        val statement = builder.mark()
        builder.advanceLexer()

        // try block
        val afterTry = builder.tokenType
        // The resource form is found only by a `(` right after try; in that form no finally block
        // is parsed.
        val parseResources = afterTry === JSTokenTypes.LPAR
        if (parseResources) {
            builder.advanceLexer()
            val type = builder.tokenType
            // A const or let resource is parsed as a variable statement in for-init mode, so no
            // semicolon is needed before `)`; any other token starts a plain expression.
            if (type === JSTokenTypes.CONST_KEYWORD || type === JSTokenTypes.LET_KEYWORD) {
                val variableMarker = builder.mark()
                parseVarStatementNoMarker(true, variableMarker)
            } else {
                parser.expressionParser.parseExpression()
            }
            val elementType = builder.tokenType
            if (elementType !== JSTokenTypes.RPAR) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.rparen"))
            } else {
                builder.advanceLexer()
            }
        }
        parseBlock()

        // catch blocks
        while (builder.tokenType === JSTokenTypes.CATCH_KEYWORD) {
            // Each call must consume the catch keyword; the assertion in parseCatchBlock ensures
            // that the loop moves forward.
            parseCatchBlock()
        }

        // finally block
        if (!parseResources) {
            // The finally keyword is consumed here and its block is parsed into the same
            // TRY_STATEMENT marker.
            if (builder.tokenType === JSTokenTypes.FINALLY_KEYWORD) {
                builder.advanceLexer()
                parseBlock()
            }
        }
        statement.done(JSElementTypes.TRY_STATEMENT)
    }

    /**
     * Without `(` the catch goes straight to its block, as in `catch {}`. Inside the parentheses
     * it takes a destructuring pattern, or a name with an optional type, or the conditional form
     * `e if e instanceof T`.
     */
    private fun parseCatchBlock() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.CATCH_KEYWORD)
        val block = builder.mark()
        builder.advanceLexer()
        // When no `(` follows, no parameter node is made.
        if (builder.tokenType === JSTokenTypes.LPAR) {
            builder.advanceLexer()
            val identifierType = builder.tokenType
            val parameterElementType = parser.functionParser.getParameterType()
            // Destructuring is tried first so that `catch ({message})` becomes a pattern and not
            // an error about a name.
            if (parser.functionParser.willParseDestructuringAssignment()) {
                parser.expressionParser.parseDestructuringElement(parameterElementType, false, false)
            } else if (isIdentifierToken(identifierType)) {
                val param = builder.mark()
                builder.advanceLexer()
                if (!parser.typeParser.tryParseType()) {
                    // The conditional clause is tried only when tryParseType reports no type. For
                    // `catch (e if e instanceof TypeError)` it expects the same token type as the
                    // parameter name, then instanceof, then an identifier.
                    if (builder.tokenType === JSTokenTypes.IF_KEYWORD) {
                        builder.advanceLexer()
                        checkMatches(builder, identifierType!!, "javascript.parser.message.expected.identifier")
                        checkMatches(
                            builder,
                            JSTokenTypes.INSTANCEOF_KEYWORD,
                            "javascript.parser.message.expected.instanceof"
                        )
                        checkMatches(builder, JSTokenTypes.IDENTIFIER, "javascript.parser.message.expected.identifier")
                    }
                }
                // The parameter node covers the name together with any type or condition.
                param.done(parameterElementType)
            } else {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.parameter.name"))
            }
            checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")
        }
        parseBlock()
        block.done(JSElementTypes.CATCH_BLOCK)
    }

    /**
     * The thrown expression must start on the same line; when hasLineTerminatorBefore reports a
     * break after throw, an error is reported and the statement ends at the keyword.
     */
    private fun parseThrowStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.THROW_KEYWORD)
        val statement = builder.mark()
        builder.advanceLexer()
        // Unlike return, a missing semicolon after the expression is not reported here.
        if (!hasLineTerminatorBefore(builder)) {
            parser.expressionParser.parseExpression()
            checkForSemicolon()
        } else {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.expression"))
        }
        statement.done(JSElementTypes.THROW_STATEMENT)
    }

    /**
     * Parses the header, then case and default clauses until `}`. At end of input it reports an
     * error and closes the statement without a closing brace.
     */
    private fun parseSwitchStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.SWITCH_KEYWORD)
        val statement = builder.mark()
        builder.advanceLexer()
        // For example `switch {` makes checkLParBeforeBlock return false, so the discriminant is
        // skipped and parsing goes straight to the body.
        if (checkLParBeforeBlock()) {
            parser.expressionParser.parseExpression()
            checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")
        }
        // Remembered so that a `}` is consumed only when an opening brace was matched.
        val hadLBrace = checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace")
        // cases
        while (builder.tokenType !== JSTokenTypes.RBRACE) {
            // End of input inside the body returns early; the statement still gets its node.
            if (builder.eof()) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.unexpected.end.of.file"))
                statement.done(JSElementTypes.SWITCH_STATEMENT)
                return
            }
            parseCaseOrDefaultClause()
        }
        if (hadLBrace) builder.advanceLexer()
        statement.done(JSElementTypes.SWITCH_STATEMENT)
    }

    /**
     * Returns false only when `(` is missing and `{` comes next, meaning the condition is absent.
     * For `while x) {` it still returns true, so the expression is parsed after the error.
     */
    private fun checkLParBeforeBlock(): Boolean {
        return checkMatches(
            builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen"
        ) || builder.tokenType !== JSTokenTypes.LBRACE
    }

    /**
     * A clause always consumes its first token, even when that token is not case or default, so
     * the switch loop cannot get stuck.
     */
    private fun parseCaseOrDefaultClause() {
        val firstToken = builder.tokenType
        val clause = builder.mark()
        // The error is reported but the token is still treated as a clause head and a colon is
        // expected after it.
        if (firstToken !== JSTokenTypes.CASE_KEYWORD && firstToken !== JSTokenTypes.DEFAULT_KEYWORD) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.case.or.default"))
        }
        // For default, no expression is parsed before the colon.
        builder.advanceLexer()
        if (firstToken === JSTokenTypes.CASE_KEYWORD) {
            parser.expressionParser.parseExpression()
        }
        checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon")
        // The clause body takes statements until the next case, default or `}`, or until input
        // ends; a null token type ends the loop.
        while (true) {
            val token = builder.tokenType
            if (token === JSTokenTypes.CASE_KEYWORD || token === JSTokenTypes.DEFAULT_KEYWORD || token === JSTokenTypes.RBRACE) break
            if (token == null) break
            parseStatement()
        }
        clause.done(JSElementTypes.CASE_CLAUSE)
    }

    /**
     * The parentheses are checked but not required; the statement after them becomes the body of
     * the with node.
     */
    private fun parseWithStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.WITH_KEYWORD)
        val statement = builder.mark()
        builder.advanceLexer()
        checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen")
        parser.expressionParser.parseExpression()
        checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")
        parseStatement()
        statement.done(JSElementTypes.WITH_STATEMENT)
    }

    /**
     * A line break right after return ends the statement, so in `return\nx` the x is parsed as the
     * next statement.
     */
    private fun parseReturnStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.RETURN_KEYWORD)
        val statement = builder.mark()
        builder.advanceLexer()
        // When hasLineTerminatorBefore reports a break, the expression is skipped;
        // forceCheckForSemicolon then accepts the statement without a semicolon.
        val hasNewLine = hasLineTerminatorBefore(builder)
        if (!hasNewLine) {
            parser.expressionParser.parseExpressionOptional()
        }
        forceCheckForSemicolon()
        statement.done(BasicJavaScriptStubElementTypes.RETURN_STATEMENT)
    }

    private fun parseBreakStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.BREAK_KEYWORD)
        parseBreakAndContinue(JSElementTypes.BREAK_STATEMENT)
    }

    private fun parseContinueStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.CONTINUE_KEYWORD)
        parseBreakAndContinue(JSElementTypes.CONTINUE_STATEMENT)
    }

    /**
     * Shared by break and continue; the optional label counts only when it is on the same line as
     * the keyword.
     */
    private fun parseBreakAndContinue(elementType: IElementType) {
        val statement = builder.mark()
        builder.advanceLexer()
        // A token on the next line is left for the next statement, so `break\nfoo` ends at break.
        if (!hasLineTerminatorBefore(builder)) {
            if (isIdentifierToken(builder.tokenType)) {
                builder.advanceLexer()
            }
        }
        forceCheckForSemicolon()
        statement.done(elementType)
    }

    /**
     * parseStatement only calls this for the three loop keywords; any other token is logged as an
     * internal error and nothing is consumed.
     */
    private fun parseIterationStatement() {
        val tokenType = builder.tokenType
        if (tokenType === JSTokenTypes.DO_KEYWORD) {
            parseDoWhileStatement()
        } else if (tokenType === JSTokenTypes.WHILE_KEYWORD) {
            parseWhileStatement()
        } else if (tokenType === JSTokenTypes.FOR_KEYWORD) {
            parseForStatement()
        } else {
            LOG.error("Unknown iteration statement")
        }
    }

    /**
     * The header reports whether it was for-in or for-of, and that picks the node type; the body
     * is parsed first so that the statement marker covers it.
     */
    private fun parseForStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.FOR_KEYWORD)
        val statement = builder.mark()
        val forIn = parseForLoopHeader()
        parseStatement()
        statement.done(if (forIn) JSElementTypes.FOR_IN_STATEMENT else JSElementTypes.FOR_STATEMENT)
    }

    /**
     * @return true for a for-in or for-of loop
     */
    open fun parseForLoopHeader(): Boolean {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.FOR_KEYWORD)
        builder.advanceLexer()
        return parseForLoopHeaderCondition()
    }

    /**
     * Returns false with no header when `(` is missing before `{`. Otherwise it parses an
     * initializer, then either the `; cond; update` form or an `in`/`of` form, and then expects
     * `)`.
     */
    protected fun parseForLoopHeaderCondition(): Boolean {
        // Returning false here makes the loop a plain FOR_STATEMENT whose body starts at the `{`.
        if (!checkLParBeforeBlock()) return false

        // process initializer
        var empty: Boolean
        val firstToken = builder.tokenType

        // Checked before the initializer is consumed, because the in-check below needs to know
        // whether the left side was a using declaration.
        val isUsingDeclaration = isUsingDeclaration(true)
        if (JSTokenTypes.VAR_MODIFIERS_WITHOUT_USING.contains(firstToken) || isUsingDeclaration) {
            parseVarStatementNoMarker(true, startAttributeListOwner())
            empty = false
        } else {
            // empty records that no left-hand side was parsed, so that an `in` or `of` with
            // nothing before it can be reported.
            empty = !parser.expressionParser.parseExpressionOptional(false)
        }

        // process condition (for in/of or for with semicolons)
        var forInOrOf = false
        // The token after the initializer decides the loop form; for example `for (const k of
        // obj)` takes the `of` branch and returns true.
        when (builder.tokenType) {
            // In the classic form both the condition and the update are optional, so `for (;;)`
            // parses with no errors.
            JSTokenTypes.SEMICOLON -> {
                builder.advanceLexer()
                parser.expressionParser.parseExpressionOptional()
                if (builder.tokenType === JSTokenTypes.SEMICOLON) {
                    builder.advanceLexer()
                } else {
                    builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.semicolon"))
                }
                parser.expressionParser.parseExpressionOptional()
            }
            // `in` and `of` are handled the same way here; for both the result is
            // FOR_IN_STATEMENT.
            JSTokenTypes.IN_KEYWORD, JSTokenTypes.OF_KEYWORD -> {
                forInOrOf = true
                if (empty) {
                    builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.forloop.left.hand.side.expression.or.variable.declaration"))
                }
                // For example `for (using x in obj)` is reported, while `for (using x of list)` is
                // accepted.
                if (isUsingDeclaration && builder.tokenType === JSTokenTypes.IN_KEYWORD) {
                    builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.forloop.using.not.allowed.in.for-in"))
                }
                builder.advanceLexer()
                parser.expressionParser.parseExpression()
            }
            else -> {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.forloop.in.or.semicolon"))
            }
        }
        // The `)` is checked after every form, including the error branch.
        checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")
        return forInOrOf
    }

    /**
     * Same header handling as switch: `while {` skips the condition, and the body statement is
     * parsed either way.
     */
    private fun parseWhileStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.WHILE_KEYWORD)
        val statement = builder.mark()
        builder.advanceLexer()
        if (checkLParBeforeBlock()) {
            parser.expressionParser.parseExpression()
            checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")
        }
        parseStatement()
        statement.done(JSElementTypes.WHILE_STATEMENT)
    }

    /**
     * The trailing semicolon is optional and is not reported when missing, unlike statements that
     * use forceCheckForSemicolon.
     */
    private fun parseDoWhileStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.DO_KEYWORD)
        val statement = builder.mark()
        builder.advanceLexer()
        parseStatement()
        checkMatches(builder, JSTokenTypes.WHILE_KEYWORD, "javascript.parser.message.expected.while.keyword")
        checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen")
        parser.expressionParser.parseExpression()
        checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")
        // Only a semicolon that is present is consumed; a missing one gives no error.
        checkForSemicolon()
        statement.done(JSElementTypes.DOWHILE_STATEMENT)
    }

    /**
     * Reads an else-if chain in a loop instead of calling parseStatement again for each `else if`.
     * The marker of each outer if is kept open in a list, and all of them are closed
     * innermost-first at the end.
     */
    private fun parseIfStatement() {
        // Stays null for a single if with no else-if, so plain ifs need no list.
        var ifMarkers: ArrayList<PsiBuilder.Marker?>? = null
        var ifStatement: PsiBuilder.Marker
        while (true) {
            LOG.assertTrue(builder.tokenType === JSTokenTypes.IF_KEYWORD)
            ifStatement = builder.mark()
            parseIfStatementHeader()
            parseStatement()
            if (builder.tokenType !== JSTokenTypes.ELSE_KEYWORD) {
                break
            }
            builder.advanceLexer()
            if (builder.tokenType !== JSTokenTypes.IF_KEYWORD) {
                parseStatement()
                break
            }
            // For `if (a) x; else if (b) y; else z;` the outer marker is saved, and the loop
            // starts a new marker at the second if.
            if (ifMarkers == null) ifMarkers = ArrayList()
            // Once MAX_TREE_DEPTH outer markers are kept, deeper levels get no IF_STATEMENT node
            // of their own; their tokens fall under the nearest kept enclosing marker.
            if (ifMarkers.size < MAX_TREE_DEPTH) {
                ifMarkers.add(ifStatement)
            } else {
                ifStatement.drop()
            }
        }
        // The last marker opened is the innermost if, so it must be closed first to nest properly
        // inside the saved markers.
        ifStatement.done(JSElementTypes.IF_STATEMENT)
        if (ifMarkers != null) {
            // Closing in reverse order makes each saved outer if end after the inner ones, so the
            // tree nests correctly.
            for (m in ifMarkers.asReversed()) {
                m!!.done(JSElementTypes.IF_STATEMENT)
            }
        }
    }

    /**
     * Consumes the if keyword and the parenthesised condition; when `(` is missing before `{`, it
     * stops at once.
     */
    fun parseIfStatementHeader() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.IF_KEYWORD)
        builder.advanceLexer()
        if (!checkLParBeforeBlock()) return
        parser.expressionParser.parseExpression()
        // Any run of `||` or `==` tokens left after the expression is skipped without an error
        // before `)` is checked.
        while (builder.tokenType === JSTokenTypes.OROR || builder.tokenType === JSTokenTypes.EQEQ) {
            builder.advanceLexer()
        }
        checkMatches(
            builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen"
        )
    }

    /**
     * Wraps a lone semicolon as a node of its own so that `;;` gives two empty statements.
     */
    protected fun parseEmptyStatement() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.SEMICOLON)
        val statement = builder.mark()
        builder.advanceLexer()
        statement.done(JSElementTypes.EMPTY_STATEMENT)
    }

    /**
     * The caller supplies the marker, often the owner from startAttributeListOwner, and this
     * method closes it as VAR_STATEMENT. It handles var-like keywords and `await using`.
     */
    protected fun parseVarStatementNoMarker(inForInitializationContext: Boolean, variable: PsiBuilder.Marker) {
        val isAwait = JSTokenTypes.AWAIT_KEYWORD === builder.tokenType
        LOG.assertTrue(
            JSTokenTypes.VAR_MODIFIERS.contains(builder.tokenType) || isAwait && JSTokenTypes.USING_KEYWORD === builder.lookAhead(1)
        )
        // A variable statement met while the interface key is set is still parsed, but an error is
        // reported.
        if (builder.getUserData(withinInterfaceKey) != null) {
            builder.error(JavaScriptCoreBundle.message("interface.should.have.no.variable.declarations"))
        }
        builder.advanceLexer()
        // For `await using x` both keywords are consumed before the declarator list.
        if (isAwait && builder.tokenType === JSTokenTypes.USING_KEYWORD) {
            builder.advanceLexer()
        }
        parseVarList(inForInitializationContext)
        // In a for header the `;`, `in` or `of` belongs to the loop, so the semicolon check is
        // skipped there.
        if (!inForInitializationContext) forceCheckForSemicolon()
        variable.done(BasicJavaScriptStubElementTypes.VAR_STATEMENT)
        variable.setCustomEdgeTokenBinders(
            JavaScriptParserBase.INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER
        )
    }

    /**
     * Reads one or more declarators separated by commas; the first needs no comma, and the loop
     * goes on only while a comma is the current token.
     */
    protected fun parseVarList(inForInitializationContext: Boolean) {
        var first = true
        do {
            if (first) {
                first = false
            } else {
                checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.comma")
            }
            // allowIn is off inside for headers, so that an initializer does not take an `in` that
            // the loop header needs.
            parseVarDeclaration(getVariableElementType(), true, !inForInitializationContext)
        } while (builder.tokenType === JSTokenTypes.COMMA)
    }

    /**
     * Consumes a semicolon if one is there and reports whether it did; it never reports an error.
     */
    fun checkForSemicolon(): Boolean {
        val tokenType = builder.tokenType
        if (tokenType === JSTokenTypes.SEMICOLON) {
            builder.advanceLexer()
            return true
        }
        return false
    }

    /**
     * Accepts a real semicolon or a line break before the current token; only when there is
     * neither does it report an error. For example `a = 1 b = 2` is reported at b.
     */
    fun forceCheckForSemicolon() {
        if (!checkForSemicolon() && !hasLineTerminatorBefore(builder)) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.newline.or.semicolon"))
        }
    }

    /**
     * Destructuring patterns go to the expression parser under varType. A name node gets an
     * optional type annotation and an optional `=` initializer, and keeps its doc comment through
     * the left binder.
     */
    fun parseVarDeclaration(varType: IElementType, allowTypeDeclaration: Boolean, allowIn: Boolean) {
        // The pattern path returns before a marker is opened, so no VARIABLE wrapper is made
        // around the pattern.
        if (parser.functionParser.willParseDestructuringAssignment()) {
            parser.expressionParser.parseDestructuringElement(
                varType, true, false
            )
            return
        }
        val variable = builder.mark()
        // parseVarName already dropped the marker when it fails, so returning here leaves no open
        // marker.
        if (!parseVarName(variable)) {
            return
        }
        if (allowTypeDeclaration) {
            parser.typeParser.tryParseType()
        }
        if (builder.tokenType === JSTokenTypes.EQ) {
            parseVariableInitializer(allowIn)
        }
        variable.done(varType)
        variable.setCustomEdgeTokenBinders(
            JavaScriptParserBase.INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER
        )
    }

    open fun getVariableElementType(): IElementType {
        return BasicJavaScriptStubElementTypes.VARIABLE
    }

    /**
     * On a bad token it reports an error, consumes that token and drops the marker; callers must
     * not close the marker after a false result.
     */
    protected open fun parseVarName(variable: PsiBuilder.Marker): Boolean {
        if (!isIdentifierToken(builder.tokenType)) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.variable.name"))
            builder.advanceLexer()
            variable.drop()
            return false
        }
        builder.advanceLexer()
        return true
    }

    /**
     * True only when the flag is set to true; a null or false value both count as outside a block
     * body.
     */
    protected fun isBlockBodyContext(): Boolean {
        val data = builder.getUserData(IS_BLOCK_BODY_CONTEXT)
        return data != null && data == true
    }

    /**
     * The initializer must be a single assignment expression, so in `var a = 1, b` the comma ends
     * a's initializer and parseVarList sees it.
     */
    protected fun parseVariableInitializer(allowIn: Boolean) {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.EQ)
        builder.advanceLexer() //=
        if (!parser.expressionParser.parseAssignmentExpression(allowIn)) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.expression"))
        }
    }

    /**
     * Function bodies take the collapsed block path of parseBlock, so their statements are not
     * parsed into separate nodes here.
     */
    open fun parseFunctionBody(): Boolean {
        return parseBlock()
    }

    /**
     * Consumes only identifier tokens and returns false without consuming on failure; import
     * aliases use this stricter check.
     */
    protected fun checkIdentifier(): Boolean {
        if (isIdentifierToken(builder.tokenType)) {
            builder.advanceLexer()
            return true
        }
        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.identifier"))
        return false
    }

    /**
     * Like checkIdentifier but accepts the wider IDENTIFIER_NAMES set; export aliases and
     * namespace export names use it.
     */
    protected fun checkIdentifierName(): Boolean {
        val type = builder.tokenType
        if (JSKeywordSets.IDENTIFIER_NAMES.contains(type)) {
            builder.advanceLexer()
            return true
        }
        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.name"))
        return false
    }

    /**
     * Without a from keyword no FROM_CLAUSE is made. With from, the clause is closed even when the
     * module string is missing, so that the from keyword still has a node.
     */
    protected fun parseES6FromDeclaration() {
        if (builder.tokenType !== JSTokenTypes.FROM_KEYWORD) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.from"))
            return
        }
        val marker = builder.mark()
        builder.advanceLexer()
        if (!JSTokenTypes.STRING_LITERALS.contains(builder.tokenType)) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.string.literal"))
            marker.done(BasicJavaScriptStubElementTypes.FROM_CLAUSE)
            return
        }
        // The text is read before advancing, because advancing moves tokenText on. Any validation
        // error is reported after the literal, so it is attached after that token.
        val tokenText = builder.tokenText
        val literalError = ExpressionParser.validateLiteralText(tokenText!!)
        builder.advanceLexer()
        if (literalError != null) {
            builder.error(literalError)
        }
        marker.done(BasicJavaScriptStubElementTypes.FROM_CLAUSE)
    }

    /**
     * Parses `with { key: "value", ... }` or the assert form after a module string. The clause
     * must be on the same line, and nothing is consumed when the keyword is absent.
     */
    private fun parseWithClause() {
        // A line break before with or assert means the clause does not belong to this import or
        // export.
        if (hasLineTerminatorBefore(builder)) return
        val firstToken = builder.tokenType
        if (firstToken !== JSTokenTypes.ASSERT_KEYWORD && firstToken !== JSTokenTypes.WITH_KEYWORD) return

        val withClause = builder.mark()
        builder.advanceLexer()
        if (!checkMatches(
                builder,
                JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace"
            )
        ) {
            withClause.done(JSElementTypes.WITH_CLAUSE)
            return
        }
        // A trailing comma is allowed: after a comma the loop checks for `}` again before reading
        // another entry.
        while (builder.tokenType !== JSTokenTypes.RBRACE) {
            val withEntry = builder.mark()
            val assertionKey = builder.tokenType
            // Keys may be string literals or any identifier name; on a bad key the entry is closed
            // empty and the loop stops.
            if (assertionKey !== JSTokenTypes.STRING_LITERAL && !parser.isIdentifierName(assertionKey)) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.identifier.string.literal.or.rbrace"))
                withEntry.done(JSElementTypes.WITH_ENTRY)
                break
            }
            builder.advanceLexer()
            if (!checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon")) {
                withEntry.done(JSElementTypes.WITH_ENTRY)
                break
            }
            if (!checkMatches(
                    builder,
                    JSTokenTypes.STRING_LITERAL,
                    "javascript.parser.message.expected.string.literal"
                )
            ) {
                withEntry.done(JSElementTypes.WITH_ENTRY)
                break
            }
            withEntry.done(JSElementTypes.WITH_ENTRY)
            // Without a comma the list ends, and the `}` is checked below.
            if (builder.tokenType !== JSTokenTypes.COMMA) break
            builder.advanceLexer() // comma
        }
        checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace")
        withClause.done(JSElementTypes.WITH_CLAUSE)
    }

    protected open fun tryParseES6ExportStatement(): Boolean {
        val marker = builder.mark()
        return tryParseES6ExportStatement(marker)
    }

    /**
     * Takes an already opened marker for an export statement. It returns false, after dropping the
     * marker and consuming nothing, when the export is neither a declaration body nor `export
     * default`.
     */
    protected fun tryParseES6ExportStatement(marker: PsiBuilder.Marker): Boolean {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.EXPORT_KEYWORD)

        // When shouldParseTypeExports accepts the token after export, that token is a type keyword
        // and the form is decided by the token after it.
        var secondToken = builder.lookAhead(1)
        val typeExport = shouldParseTypeExports(secondToken)
        if (typeExport) secondToken = builder.lookAhead(2)
        // Covers `export *`, `export {` and bindings such as `export x from` or `export x,`; the
        // keywords are consumed before the body parser runs.
        if (secondToken === JSTokenTypes.MULT
            || secondToken === JSTokenTypes.LBRACE
            || isExportDefaultBinding()
        ) {
            builder.advanceLexer() // export
            if (typeExport) builder.advanceLexer() // type
            parseES6ExportDeclarationBody(marker)
        } else if (secondToken === JSTokenTypes.DEFAULT_KEYWORD) {
            parseES6ExportDefaultAssignmentNoMarker(marker)
            return true
        } else {
            // The export keyword is not consumed, so the caller can parse the statement another
            // way.
            marker.drop()
            return false
        }
        return true
    }

    /**
     * Peeks from the export keyword: an identifier or default at offset 1 followed by from or a
     * comma at offset 2, as in `export x from "m"` or `export x, {y} from "m"`.
     */
    protected open fun isExportDefaultBinding(): Boolean {
        val identifier = builder.lookAhead(1)
        if (!isIdentifierToken(identifier) && identifier !== JSTokenTypes.DEFAULT_KEYWORD) return false
        val lookAhead = builder.lookAhead(2)
        return lookAhead === JSTokenTypes.FROM_KEYWORD || lookAhead === JSTokenTypes.COMMA
    }

    /**
     * Two forms: `import "m"` with an optional with clause, or import clause, from and module
     * string. A missing clause is reported once, after the from and with parsing.
     */
    protected open fun parseES6ImportStatement() {
        val marker = builder.mark()

        LOG.assertTrue(builder.tokenType === JSTokenTypes.IMPORT_KEYWORD)
        builder.advanceLexer()

        // needError becomes true only when parseES6ImportClause found nothing to import.
        val needError: Boolean = if (JSTokenTypes.STRING_LITERALS.contains(builder.tokenType)) {
            // import "file" (es6)
            val tokenText = builder.tokenText
            val literalError = ExpressionParser.validateLiteralText(tokenText!!)
            builder.advanceLexer()
            if (literalError != null) {
                builder.error(literalError)
            }
            parseWithClause()
            false
        } else {
            // For `import from "m"` the missing value is reported here and needError is false, so
            // the generic error is not reported a second time.
            val missingClause = if (builder.tokenType === JSTokenTypes.FROM_KEYWORD &&
                JSTokenTypes.STRING_LITERALS.contains(builder.lookAhead(1))
            ) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.import.value"))
                false
            } else {
                !parseES6ImportClause()
            }
            parseES6FromDeclaration()
            parseWithClause()
            missingClause
        }

        // The error is reported after the from and with parts, so it sits after the whole import.
        if (needError) builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.identifier.string.literal.or.lbrace"))
        forceCheckForSemicolon()

        marker.done(BasicJavaScriptStubElementTypes.IMPORT_DECLARATION)
    }

    protected open fun shouldParseTypeExports(type: IElementType?): Boolean {
        return false
    }

    protected open fun shouldParseTypeImports(type: IElementType?): Boolean {
        return false
    }

    /**
     * Parses an optional default binding and then either named imports or a namespace import. It
     * returns whether any of these was found.
     */
    protected fun parseES6ImportClause(): Boolean {
        // A leading type keyword is skipped only when something importable follows it. For `import
        // type from "m"`, type itself is the default binding; for `import type X from "m"` it is
        // skipped.
        if (shouldParseTypeImports(builder.tokenType)) {
            val secondToken = builder.lookAhead(1)
            // When from comes second, the token after it decides: a string means type is the
            // binding name, anything else means `type from` starts a type import.
            val isTypeImport = if (secondToken === JSTokenTypes.FROM_KEYWORD) {
                // followed by a string literal this is a default import named 'type'
                !JSTokenTypes.STRING_LITERALS.contains(builder.lookAhead(2))
            } else {
                secondToken === JSTokenTypes.MULT
                        || secondToken === JSTokenTypes.LBRACE
                        || isIdentifierToken(secondToken)
            }
            if (isTypeImport) builder.advanceLexer()
        }
        // expectedComma records a default binding not followed by a comma, so that `import a {b}
        // from "m"` is reported at the `{`.
        var parsedAnything = false
        var expectedComma = false
        if (isIdentifierToken(builder.tokenType)) {
            parsedAnything = true
            val importedBinding = builder.mark()
            builder.advanceLexer()
            importedBinding.done(BasicJavaScriptStubElementTypes.IMPORTED_BINDING)
            if (builder.tokenType === JSTokenTypes.COMMA) {
                builder.advanceLexer()
            } else {
                expectedComma = true
            }
        }
        // Named imports and namespace imports are taken from the current token; a missing comma is
        // reported but the list is still parsed.
        if (builder.tokenType === JSTokenTypes.LBRACE || builder.tokenType === JSTokenTypes.MULT) {
            parsedAnything = true
            if (expectedComma) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.comma"))
            }
            if (builder.tokenType === JSTokenTypes.LBRACE) {
                val list = builder.mark()
                parseES6ImportOrExportNamedList(true)
                list.done(BasicJavaScriptStubElementTypes.NAMED_IMPORTS)
            } else {
                parseES6NamespaceImport()
            }
        }
        return parsedAnything
    }

    /**
     * Parses `* as name` into one IMPORTED_BINDING node; the name is consumed only if `as` matched
     * and an identifier follows.
     */
    protected fun parseES6NamespaceImport() {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.MULT)
        val importedBinding = builder.mark()
        builder.advanceLexer()
        // When `as` is missing, the node covers only the star.
        if (checkMatches(
                builder, JSTokenTypes.AS_KEYWORD, "javascript.parser.message.expected.as"
            ) && isIdentifierToken(builder.tokenType)
        ) {
            builder.advanceLexer()
        }
        importedBinding.done(BasicJavaScriptStubElementTypes.IMPORTED_BINDING)
    }

    /**
     * Parses a braced specifier list with up to two attempts and a rollback between them, so that
     * the tree shows only the second attempt's nodes when the first one fails.
     */
    protected fun parseES6ImportOrExportNamedList(isImportClause: Boolean) {
        val marker = builder.mark()
        // The first pass keeps going over missing commas and accepts keyword names without `as`,
        // reporting errors as it goes. It fails only when a specifier position holds a token that
        // is not a name; then everything is rolled back and the second pass, with
        // stopOnFirstError, ends at the first missing comma and rejects keyword names without
        // `as`.
        if (!tryParseES6ImportOrExportNamedList(isImportClause, false)) {
            marker.rollbackTo()
            // parse error-tolerant list
            tryParseES6ImportOrExportNamedList(isImportClause, true)
        } else {
            marker.drop()
        }
    }

    /**
     * Returns true once `}` is consumed, and also when the strict pass stops at a missing comma.
     * It returns false as soon as a specifier cannot start.
     */
    private fun tryParseES6ImportOrExportNamedList(isImportClause: Boolean, stopOnFirstError: Boolean): Boolean {
        assert(builder.tokenType === JSTokenTypes.LBRACE)
        builder.advanceLexer()
        while (true) {
            if (builder.tokenType === JSTokenTypes.RBRACE) {
                builder.advanceLexer()
                return true
            } else if (builder.tokenType === JSTokenTypes.COMMA) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.import.specifier"))
                builder.advanceLexer()
                continue
            }
            // A `@` right before a name is skipped so that the specifier starts at the name.
            advanceIfAt()
            val marker = builder.mark()
            if (!parseES6ImportOrExportSpecifier(isImportClause, marker, stopOnFirstError)) {
                return false
            } else {
                val nextToken = builder.tokenType
                if (nextToken === JSTokenTypes.COMMA) {
                    builder.advanceLexer()
                } else if (nextToken !== JSTokenTypes.RBRACE) {
                    // In the first pass a missing comma is only reported and the next specifier is
                    // read; in the strict pass the list ends here.
                    if (stopOnFirstError) {
                        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.comma.or.rbrace"))
                        break
                    } else {
                        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.comma"))
                    }
                }
            }
        }
        return true
    }

    /**
     * Parses one `name` or `name as alias` into the given marker, or drops the marker and returns
     * false when the token cannot be a name.
     */
    protected open fun parseES6ImportOrExportSpecifier(
        isImport: Boolean,
        marker: PsiBuilder.Marker,
        stopOnFirstError: Boolean
    ): Boolean {
        val firstToken = builder.tokenType
        if (JSKeywordSets.IDENTIFIER_NAMES.contains(firstToken)) {
            // A keyword name other than default needs an alias; for example `{ class as c }` is
            // fine, while `{ class }` is reported.
            val aliasRequired = !isIdentifierToken(firstToken) && firstToken !== JSTokenTypes.DEFAULT_KEYWORD
            // In the strict pass a keyword name with no following `as` fails at once, so that the
            // list stops at it.
            if (stopOnFirstError && aliasRequired && builder.lookAhead(1) !== JSTokenTypes.AS_KEYWORD) {
                marker.drop()
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.name"))
                return false
            }
            builder.advanceLexer()
            if (builder.tokenType === JSTokenTypes.AS_KEYWORD) {
                val alias = builder.mark()
                builder.advanceLexer()
                advanceIfAt()
                // Import aliases must be identifiers because they create local bindings; export
                // aliases accept any identifier name.
                if (isImport) {
                    checkIdentifier()
                } else {
                    checkIdentifierName()
                }
                alias.done(
                    if (isImport) BasicJavaScriptStubElementTypes.IMPORT_SPECIFIER_ALIAS else BasicJavaScriptStubElementTypes.EXPORT_SPECIFIER_ALIAS
                )
            } else if (aliasRequired) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.as"))
            }
            marker.done(if (isImport) BasicJavaScriptStubElementTypes.IMPORT_SPECIFIER else BasicJavaScriptStubElementTypes.EXPORT_SPECIFIER)
            marker.setCustomEdgeTokenBinders(
                JavaScriptParserBase.INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER
            )
            return true
        } else {
            marker.drop()
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.name"))
            return false
        }
    }

    /**
     * Skips a `@` only when a name follows it, so a lone `@` is left for the caller to report.
     */
    private fun advanceIfAt() {
        if (builder.tokenType === JSTokenTypes.AT && JSKeywordSets.IDENTIFIER_NAMES.contains(builder.lookAhead(1))) {
            builder.advanceLexer()
        }
    }

    /**
     * Runs after export (and an optional type keyword) and handles these forms: `x from "m"`, `x,
     * * from "m"`, `* from "m"`, `* as ns from "m"` and `{ a, b }`, the braced form taking an
     * optional from.
     */
    protected fun parseES6ExportDeclarationBody(exportDeclaration: PsiBuilder.Marker) {
        var isFromRequired = false
        var isNextElementRequired = true
        // A leading name is a default binding; a from clause is then required, and without a comma
        // nothing more has to follow.
        if (JSKeywordSets.IDENTIFIER_NAMES.contains(builder.tokenType)) {
            val exportedDefaultBinding = builder.mark()
            builder.advanceLexer()
            exportedDefaultBinding.done(BasicJavaScriptStubElementTypes.EXPORTED_DEFAULT_BINDING)
            isFromRequired = true
            if (builder.tokenType === JSTokenTypes.COMMA) {
                builder.advanceLexer()
            } else {
                isNextElementRequired = false
            }
        }
        // A star always requires a from clause, with or without `as`.
        if (builder.tokenType === JSTokenTypes.MULT) {
            isFromRequired = true
            // isNamespaceExport only peeks at `as`, so the two advances below consume the star and
            // `as` knowing that they are there.
            if (isNamespaceExport()) { // parse ns export
                val namespaceExport = builder.mark()
                builder.advanceLexer() //mult
                builder.advanceLexer() //"as" keyword
                checkIdentifierName()
                namespaceExport.done(BasicJavaScriptStubElementTypes.NAMESPACE_EXPORT)
            } else { // parse export-from
                builder.advanceLexer()
            }
        } else if (builder.tokenType === JSTokenTypes.LBRACE) {
            // The braced list needs from only if a from keyword actually follows, as in `export {
            // a } from "m"`.
            parseES6ImportOrExportNamedList(false)
        } else if (isNextElementRequired) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.mult.or.lbrace"))
        }
        // For example, `export x from "m"` reaches here with isFromRequired set, and `export { a
        // }` skips it because no from follows.
        if (isFromRequired || builder.tokenType === JSTokenTypes.FROM_KEYWORD) {
            parseES6FromDeclaration()
            parseWithClause()
        }
        forceCheckForSemicolon()

        exportDeclaration.done(BasicJavaScriptStubElementTypes.EXPORT_DECLARATION)
    }

    protected fun isNamespaceExport(): Boolean {
        return builder.lookAhead(1) === JSTokenTypes.AS_KEYWORD
    }

    /**
     * Expects the builder at export and consumes both keywords before parsing the value into the
     * given marker as EXPORT_DEFAULT_ASSIGNMENT.
     */
    private fun parseES6ExportDefaultAssignmentNoMarker(marker: PsiBuilder.Marker) {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.EXPORT_KEYWORD)
        builder.advanceLexer()
        LOG.assertTrue(builder.tokenType === JSTokenTypes.DEFAULT_KEYWORD)
        builder.advanceLexer()

        parseES6ExportDefaultAssignmentBody()
        forceCheckForSemicolon()

        marker.done(BasicJavaScriptStubElementTypes.EXPORT_DEFAULT_ASSIGNMENT)
        marker.setCustomEdgeTokenBinders(
            JavaScriptParserBase.INCLUDE_DOC_COMMENT_AT_LEFT,
            WhitespacesBinders.DEFAULT_RIGHT_BINDER
        )
    }

    /**
     * A class becomes a class expression with an optional name and an empty attribute list, a
     * function becomes a function expression, and anything else is read as one assignment
     * expression.
     */
    protected open fun parseES6ExportDefaultAssignmentBody() {
        if (builder.tokenType === JSTokenTypes.CLASS_KEYWORD) {
            val classMarker = builder.mark()
            val modifierList = builder.mark()
            modifierList.done(parser.functionParser.getAttributeListElementType())
            parseClassNoMarker(classMarker, true, true)
        } else if (builder.tokenType === JSTokenTypes.FUNCTION_KEYWORD) {
            parser.functionParser.parseFunctionExpression()
        } else {
            parser.expressionParser.parseAssignmentExpression(false)
        }
    }

    /**
     * Unlike parseBlock, no block node is made: the statements become children of whatever marker
     * the caller has open. At end of input it returns without a closing brace.
     */
    protected fun parseBlockAndAttachStatementsDirectly() {
        if (builder.tokenType != JSTokenTypes.LBRACE) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.lbrace"))
            return
        }

        // Once the brace is consumed, every statement is parsed fully here instead of being
        // collapsed.
        builder.advanceLexer() //{

        // parse StatementList
        while (builder.tokenType != JSTokenTypes.RBRACE) {
            if (builder.eof()) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.missing.rbrace"))
                return
            }
            parseStatement()
        }
        builder.advanceLexer() //}
    }

    /**
     * Does not parse statements. It scans raw tokens to the matching `}`, moves the builder there,
     * and collapses the whole range into one block node. It returns whether the scan found the
     * closing brace.
     */
    open fun parseBlock(): Boolean {
        if (builder.tokenType !== JSTokenTypes.LBRACE) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.lbrace"))
            return false
        }
        val block = builder.mark()

        // The scan peeks without moving the builder; the token count it returns is what
        // rawAdvanceLexer needs.
        val result = findParserPosToParseBlockUntil()
        val pos = result.first
        val completeBlocks = result.second

        // Moves over the counted raw tokens, whitespace and comments included, so the collapse
        // covers exactly the scanned block.
        builder.rawAdvanceLexer(pos)

        if (!completeBlocks) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.missing.rbrace"))
        }

        // The block's element type depends on the language and on the async and generator flags in
        // effect when the block is met.
        val blockElementType = JSBlockStatementElementTypeFactory.getBlockStatementElementType(
            parser.language,
            JSParsingContextUtil.isAsyncContext(builder),
            JSParsingContextUtil.isGeneratorContext(builder)
        )
        // collapse turns everything from the marker to the current position into a single node, so
        // no statement nodes exist inside.
        block.collapse(blockElementType)

        return completeBlocks
    }

    /**
     * Behaves similar to the parseBlock() but without the .collapse() call - preserves statements directly in parent tree.
     * Does it deeply - means that internal blocks of the block body statements will be parsed as well.
     */
    fun parseBlockBodyDeeply(stopAfterFirstRBrace: Boolean) {
        // With stopAfterFirstRBrace the limit is 0, so the loop stops after the first `}` it sees
        // at its own level. With Int.MAX_VALUE it goes on through stray `}` tokens until input
        // ends.
        val stopAfterOffset = if (stopAfterFirstRBrace) 0 else Int.MAX_VALUE

        if (builder.tokenType != JSTokenTypes.LBRACE) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.lbrace"))
        }

        // The first token is consumed even when it was not `{`; the error above is the only
        // signal.
        builder.advanceLexer() //{
        // The flag is saved and set so that parseStatement's error path leaves `}` for this loop.
        // It is restored below, possibly to null, so nested calls keep their callers' state.
        val prevIsBlockBodyContext = builder.getUserData(IS_BLOCK_BODY_CONTEXT)
        builder.putUserData(IS_BLOCK_BODY_CONTEXT, true)
        var rBraceFound = false
        while (!builder.eof()) {
            if (builder.tokenType != JSTokenTypes.RBRACE) {
                parseStatement()
            } else {
                builder.advanceLexer() //}
                rBraceFound = true
                // Any offset after a consumed `}` is above 0, so the single-brace mode ends here.
                // In `{ a; } b;` the b is then left for the caller.
                if (builder.currentOffset > stopAfterOffset) {
                    break
                }
            }
        }
        // The flag is restored before the missing-brace error, so the error itself is not affected
        // by the flag.
        builder.putUserData(IS_BLOCK_BODY_CONTEXT, prevIsBlockBodyContext)
        if (!rBraceFound) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.missing.rbrace"))
        }
    }

    /**
     * Returns how many raw tokens make up the block and whether its braces are balanced; when the
     * token is not `{` it returns zero tokens and true.
     */
    private fun findParserPosToParseBlockUntil(): Pair<Int, Boolean> {
        if (builder.tokenType != JSTokenTypes.LBRACE) return Pair.pair(0, true)
        var pos = 0
        // The sequence is lazy and pos grows before each yield, so after the scan stops pos equals
        // the number of raw tokens JSLexerUtil pulled. It ends when rawLookup returns null.
        val sequence = sequence {
            var type = builder.rawLookup(pos)
            while (type != null) {
                pos++
                yield(type)
                type = builder.rawLookup(pos)
            }
        }
        // The iterator is used up only as far as advanceBlockStatement reads, so no tokens past
        // its stopping point are counted.
        val completeBlocks = JSLexerUtil.advanceBlockStatement(sequence.iterator())
        return Pair.pair(pos, completeBlocks)
    }

    /**
     * Shared keys and token sets; the user-data keys live on the builder, so every parser using
     * the same builder sees the same values.
     */
    companion object {
        @JvmField
        val LOG: Logger = Logger.getInstance(StatementParser::class.java)

        /**
         * Only read in this class: while it is set, variable statements are reported as errors in
         * parseVarStatementNoMarker.
         */
        @JvmField
        val withinInterfaceKey = Key.create<String>("within.interface")

        /**
         * Indicates if the parser is in the block body statements context
         */
        @JvmField
        val IS_BLOCK_BODY_CONTEXT = Key.create<Boolean>("js.block.body.context")

        /**
         * Removing `of` keeps `for (using of items)` a for-of over a variable named using, not a
         * using declaration.
         */
        private val USING_DECLARATION_BINDING_ID_TOKENS_FOR_LOOP =
            TokenSet.andNot(JSKeywordSets.ES6_IDENTIFIER_TOKENS_SET, TokenSet.create(JSTokenTypes.OF_KEYWORD))

        /**
         * Variable modifiers plus the function, class, async, type and opaque keywords, open to
         * subclasses; nothing in this class reads it.
         */
        @JvmField
        protected val EXPORTABLE_ELEMENTS_KEYWORDS: TokenSet = TokenSet.orSet(
            JSTokenTypes.VAR_MODIFIERS, TokenSet.create(
                JSTokenTypes.FUNCTION_KEYWORD, JSTokenTypes.CLASS_KEYWORD,
                JSTokenTypes.ASYNC_KEYWORD,
                JSTokenTypes.TYPE_KEYWORD,
                JSTokenTypes.OPAQUE_KEYWORD
            )
        )
    }
}
