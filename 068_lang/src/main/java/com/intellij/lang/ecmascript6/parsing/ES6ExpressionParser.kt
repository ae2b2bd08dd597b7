/*
 * Adds later ECMAScript syntax on top of the base JavaScript expression parser: spread and rest
 * elements, decorated object properties, `await` and `throw` as unary forms, `async function` and
 * `do` expressions, `new.target`, arrow functions and the `?.` separator. Each override checks the
 * current token of the shared PsiBuilder, opens markers for the construct it recognises and
 * otherwise hands control back to the superclass. The companion helper joins adjacent `>` tokens
 * into a single `>=`, `>>` or `>>>` token and reports their binary-operator priority.
 */
package com.intellij.lang.ecmascript6.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.javascript.BasicJavaScriptStubElementTypes
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptCoreBundle
import com.intellij.lang.javascript.parsing.ExpressionParser
import com.intellij.lang.javascript.parsing.JSParsingContextUtil
import com.intellij.lang.javascript.parsing.JavaScriptParser
import com.intellij.lang.javascript.parsing.JavaScriptParserBase
import com.intellij.psi.tree.IElementType
import kotlin.jvm.JvmStatic

open class ES6ExpressionParser<T : JavaScriptParser<*>>(parser: T) : ExpressionParser<T>(parser) {
    override fun parsePropertyNoMarker(property: PsiBuilder.Marker): Boolean {
        // Handles decorators with no property after them, such as `{ @dec }`: an error is reported
        // and the marker is still closed as ES6_PROPERTY, so the decorators end up inside a
        // property node.
        if (parser.functionParser.tryParseES7Decorators() && builder.tokenType === JSTokenTypes.RBRACE) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.property.name"))
            property.done(BasicJavaScriptStubElementTypes.ES6_PROPERTY)
            return true
        }
        return super.parsePropertyNoMarker(property)
    }

    override fun isPropertyStart(elementType: IElementType?): Boolean {
        // `*` begins a generator method and `@` begins a decorator, so both can open a property.
        return super.isPropertyStart(elementType) || elementType === JSTokenTypes.MULT || elementType === JSTokenTypes.AT
    }

    override fun parseDestructuringProperty() {
        if (tryParseDestructuringRestElement(BasicJavaScriptStubElementTypes.DESTRUCTURING_PROPERTY)) return
        super.parseDestructuringProperty()
    }

    /**
     * Consumes nothing and returns false unless the current token is `...`, which lets callers
     * fall back to their usual element parsing.
     */
    private fun tryParseDestructuringRestElement(type: IElementType): Boolean {
        if (builder.tokenType === JSTokenTypes.DOT_DOT_DOT) {
            val property = builder.mark()
            parseDestructuringRestElementNoMarker(false)
            property.done(type)
            return true
        }
        return false
    }

    /**
     * The caller must be positioned on `...`, and this is asserted. An identifier after it becomes
     * a variable node, `{` or `[` starts a nested pattern, and anything else only reports an
     * error.
     */
    protected fun parseDestructuringRestElementNoMarker(parseType: Boolean) {
        val i = builder.tokenType === JSTokenTypes.DOT_DOT_DOT
        assert(i)

        builder.advanceLexer()
        val tokenType = builder.tokenType
        if (isIdentifierToken(tokenType)) {
            val variable = builder.mark()
            builder.advanceLexer()
            // The variable element type comes from builder user data, so a caller has to store
            // DESTRUCTURING_VAR_TYPE first. If it is missing, checkNotNull throws
            // IllegalStateException.
            val varType: IElementType = checkNotNull(builder.getUserData(DESTRUCTURING_VAR_TYPE))
            if (parseType) {
                parser.typeParser.tryParseType()
            }

            variable.done(varType)
        } else if (tokenType === JSTokenTypes.LBRACE || tokenType === JSTokenTypes.LBRACKET) {
            val mark = builder.mark()
            // The nested pattern's node type is whatever parseDestructuringElementNoMarker
            // returns, so `...[a, b]` and `...{a}` get distinct types.
            mark.done(parseDestructuringElementNoMarker(false, false))
        } else {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.identifier"))
        }
    }

    override fun parseDestructuringArrayElement() {
        if (tryParseDestructuringRestElement(BasicJavaScriptStubElementTypes.DESTRUCTURING_ARRAY_REST)) return
        super.parseDestructuringArrayElement()
    }

    override fun parseArrayElement(): Boolean {
        // The flag stays true unless parseSpreadExpression fails, so the method returns true when
        // an element was parsed.
        var wasError = true

        if (!parseSpreadExpression()) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.expression"))
            wasError = false
        }

        return wasError
    }

    override fun getSafeAccessOperator(): IElementType {
        return JSTokenTypes.ELVIS
    }

    override fun isReferenceQualifierSeparator(tt: IElementType?): Boolean {
        // Treating the safe-access token as a qualifier separator lets `a?.b` parse as a qualified
        // reference, just like `a.b`.
        return super.isReferenceQualifierSeparator(tt) || tt === getSafeAccessOperator()
    }

    override fun parseArgument(): Boolean {
        if (builder.tokenType === JSTokenTypes.DOT_DOT_DOT) {
            return parseSpreadExpression()
        }

        return super.parseArgument()
    }

    /**
     * With a leading `...`, the operand is wrapped in SPREAD_EXPRESSION. If the operand fails, the
     * marker is dropped but the `...` stays consumed. Without `...`, this is a plain assignment
     * expression with `in` allowed.
     */
    private fun parseSpreadExpression(): Boolean {
        if (builder.tokenType === JSTokenTypes.DOT_DOT_DOT) {
            val marker = builder.mark()
            builder.advanceLexer()
            if (!parseAssignmentExpression(true)) {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.expression"))
                marker.drop()
                return false
            }
            marker.done(BasicJavaScriptStubElementTypes.SPREAD_EXPRESSION)
        } else if (!parseAssignmentExpression(true)) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.expression"))
            return false
        }

        return true
    }

    override fun parseUnaryExpression(): Boolean {
        val type = builder.tokenType
        if (type === JSTokenTypes.AWAIT_KEYWORD) {
            // `await` is treated as an operator inside an async context, or when it is followed on
            // the same line by an identifier name. For example, `await\nfoo` outside an async
            // function falls through to postfix parsing.
            if (JSParsingContextUtil.isAsyncContext(builder)
                || !JavaScriptParserBase.hasLineTerminatorAfter(builder) && parser.isIdentifierName(
                    builder.lookAhead(1)
                )
            ) {
                val expr = builder.mark()
                builder.advanceLexer()

                // A `*` right after `await` is skipped without producing a node of its own.
                if (builder.tokenType === JSTokenTypes.MULT) {
                    builder.advanceLexer()
                }

                if (!parseUnaryExpression()) {
                    builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.expression"))
                }
                // The prefix node is closed and true is returned even when the operand is missing,
                // because the error has already been recorded.
                expr.done(JSElementTypes.PREFIX_EXPRESSION)
                return true
            } else {
                return parsePostfixExpression()
            }
        } else if (type === JSTokenTypes.THROW_KEYWORD) {
            val mark = builder.mark()
            builder.advanceLexer()
            if (!parseUnaryExpression()) {
                // Rolling back restores the `throw` token, so the caller can try to parse it some
                // other way when no operand follows.
                mark.rollbackTo()
                return false
            }
            mark.done(JSElementTypes.THROW_EXPRESSION)
            return true
        }
        return super.parseUnaryExpression()
    }

    override fun parsePrimaryExpression(): Boolean {
        if (builder.tokenType === JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) === JSTokenTypes.FUNCTION_KEYWORD) {
            // `async function` is handed to the function parser, and true is returned regardless
            // of how that parse went.
            parser.functionParser.parseFunctionExpression()
            return true
        }

        if (builder.tokenType === JSTokenTypes.DO_KEYWORD) {
            val doMarker = builder.mark()
            builder.advanceLexer()
            // `do { ... }` in expression position is parsed as a block and wrapped as
            // DO_EXPRESSION.
            parser.statementParser.parseBlock()
            doMarker.done(JSElementTypes.DO_EXPRESSION)
            return true
        }

        return super.parsePrimaryExpression()
    }

    override fun parseNewExpression(): Boolean {
        LOG.assertTrue(builder.tokenType === JSTokenTypes.NEW_KEYWORD)
        // `new` followed by `.` is a meta property. Both tokens are consumed, and any identifier
        // other than `target` is reported but still consumed.
        if (builder.lookAhead(1) === JSTokenTypes.DOT) {
            val marker = builder.mark()
            builder.advanceLexer()
            builder.advanceLexer()
            if (builder.tokenType === JSTokenTypes.IDENTIFIER) {
                if ("target" != builder.tokenText) {
                    builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.target"))
                }
                builder.advanceLexer()
            } else {
                builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.identifier"))
            }
            marker.done(JSElementTypes.META_PROPERTY)
            return false
        }
        return super.parseNewExpression()
    }

    override fun parseAssignmentExpression(allowIn: Boolean): Boolean {
        // An arrow function is attempted only when the expression starts with `(` or an
        // identifier. If that attempt reports false, normal assignment parsing runs instead.
        if ((builder.tokenType === JSTokenTypes.LPAR || isIdentifierToken(builder.tokenType))
            && parser.functionParser.parseArrowFunction()
        ) {
            return true
        }

        return super.parseAssignmentExpression(allowIn)
    }

    companion object {
        @JvmStatic
        fun collapseGtAndGetPriority(advance: Boolean, builder: PsiBuilder): Int {
            val tt = builder.tokenType
            if (tt === JSTokenTypes.GT && builder.rawLookup(1) === JSTokenTypes.EQ) {
                if (advance) {
                    val marker = builder.mark()
                    builder.advanceLexer()
                    builder.advanceLexer()
                    marker.collapse(JSTokenTypes.GE)
                }
                return 6
            } else if (tt === JSTokenTypes.GT && builder.rawLookup(1) === JSTokenTypes.GT) {
                if (advance) {
                    val marker = builder.mark()
                    // The third `>` is checked before advancing because rawLookup is relative to
                    // the current position. For `a >>> b`, all three tokens collapse into GTGTGT
                    // and 7 is returned.
                    val thirdGtAdjacent = builder.rawLookup(2) === JSTokenTypes.GT
                    builder.advanceLexer()
                    builder.advanceLexer()
                    if (thirdGtAdjacent) {
                        builder.advanceLexer()
                        marker.collapse(JSTokenTypes.GTGTGT)
                    } else {
                        marker.collapse(JSTokenTypes.GTGT)
                    }
                }
                return 7
            }
            return -1
        }
    }
}
