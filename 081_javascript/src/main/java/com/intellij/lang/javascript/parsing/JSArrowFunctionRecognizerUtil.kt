/*
 * Decides whether the tokens at the builder's current position start an arrow function with a
 * head, without moving the PsiBuilder itself. isArrowFunction wraps the builder in a State that
 * reads tokens by raw lookahead offset. It then runs JSArrowFunctionRecognizerParser from its root
 * and reports success only if a marker finished with ARROW_FUNCTION. The static predicates and
 * consumers take a State: dialect flags gate type syntax, and consumers advance the State's offset
 * past one token or a whole bracket group. Bracket matches are cached in the builder's user data,
 * so later recognitions on the same builder reuse earlier scans.
 */
package com.intellij.lang.javascript.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptPsiTypeParser
import com.intellij.lang.javascript.flow.psi.FlowInJSPsiTypeParser
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Key
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap
import it.unimi.dsi.fastutil.ints.IntArrayList

/** For ECMA6, recognize if current sequence of tokens is arrow function with head. */
internal object JSArrowFunctionRecognizerUtil {
    // Opening bracket token to its closing token
    private val PARENS = mapOf<IElementType?, IElementType?>(
        JSTokenTypes.LPAR to JSTokenTypes.RPAR,
        JSTokenTypes.LBRACE to JSTokenTypes.RBRACE,
        JSTokenTypes.LBRACKET to JSTokenTypes.RBRACKET,
        JSTokenTypes.LBRACE_OR to JSTokenTypes.OR_RBRACE
    )

    /**
     * Holds the opening tokens, taken from the keys of PARENS, so LBRACE_OR counts as an opener.
     */
    @JvmField
    val LEFT_PARENS: TokenSet = TokenSet.create(*PARENS.keys.toTypedArray())

    /**
     * All three dialect checks are false for JAVASCRIPT_WITHOUT_TYPES; hasTypeArguments is true
     * only for TYPESCRIPT.
     */
    @JvmStatic
    fun hasTypeParameters(b: State, l: Int): Boolean {
        return b.dialect.hasTypeParameters
    }

    @JvmStatic
    fun hasReturnType(b: State, l: Int): Boolean {
        return b.dialect.hasReturnType
    }

    @JvmStatic
    fun hasTypeArguments(b: State, l: Int): Boolean {
        return b.dialect.hasTypeArguments
    }

    @JvmStatic
    fun isAcceptableTokenAfterAsync(b: State, l: Int): Boolean {
        return b.functionParser.isAcceptableTokenAfterAsync(b.nextToken)
    }

    /**
     * Fails only at end of input; otherwise it moves past one token and any whitespace or comments
     * after it.
     */
    @JvmStatic
    fun anyToken(b: State, l: Int): Boolean {
        if (b.nextToken == null) return false
        b.advanceLexer()
        return true
    }

    @JvmStatic
    fun consumeIdentifier(b: State, l: Int): Boolean {
        if (!b.functionParser.parser.isIdentifierToken(b.nextToken)) return false
        b.advanceLexer()
        return true
    }

    @JvmStatic
    fun consumeParameterName(b: State, l: Int): Boolean {
        if (!b.functionParser.isFirstParameterName(b.nextToken)) return false
        b.advanceLexer()
        return true
    }

    /**
     * Jumps past a balanced bracket group that starts at the next token. It fails if that token is
     * not an opener or the group has no matching closer.
     */
    @JvmStatic
    fun skipParentheses(b: State, l: Int): Boolean {
        if (!PARENS.containsKey(b.nextToken)) return false
        var cache = b.builder.getUserData(MATCHED_PARENS_KEY)
        if (cache == null) {
            cache = MatchedBraceCache(PARENS)
            b.builder.putUserData(MATCHED_PARENS_KEY, cache)
        }
        // The cache is keyed by absolute raw index, so entries stay valid across States that start
        // at different positions. If "(a)" opens at raw index 10, end is 13, one past the closer.
        val end = cache.findEnd(b.builder, b.rawTokenIndex)
        if (end == MatchedBraceCache.NO_MATCH) return false
        b.jumpToRawTokenIndex(end)
        return true
    }

    fun isArrowFunction(builder: PsiBuilder, functionParser: JSFunctionParser<*>): Boolean {
        builder.tokenType
        val rawTokenIndex = builder.rawTokenIndex()
        val state = State(builder = builder, functionParser = functionParser)
        JSArrowFunctionRecognizerParser.parse_root_(null, state, 0)
        // The recognizer only changes State.offset and reads with rawLookup, so the builder must
        // not have moved. A moved builder is only logged, not restored.
        if (builder.rawTokenIndex() != rawTokenIndex) {
            val logger = Logger.getInstance(JSArrowFunctionRecognizerUtil::class.java)
            logger.error("JSArrowFunctionRecognizerParser must not change state of builder")
        }
        val lastElementType = state.lastElementType
        return lastElementType === ElementType.ARROW_FUNCTION
    }


    /**
     * Tracks a cursor as an offset from the raw index captured at construction, so rawTokenIndex =
     * start + offset. The offset is not moved past leading whitespace until the first jump.
     */
    class State(val builder: PsiBuilder, val functionParser: JSFunctionParser<*>) : GrammarKitRecognizerState<ElementType> {
        private val startRawTokenIndex: Int = builder.rawTokenIndex()
        internal val dialect: Dialect = Dialect.of(functionParser)

        override var offset: Int = 0
        override var lastElementType: ElementType? = null

        internal val rawTokenIndex: Int
            get() = startRawTokenIndex + offset

        /**
         * Remembers the current offset so the parser can backtrack to it.
         */
        override fun mark(elementType: ElementType?): Marker<ElementType> {
            return ElementTypeMarker(this, offset, elementType)
        }

        override val nextToken: IElementType?
            get() = builder.rawLookup(offset)

        override fun advanceLexer() {
            jumpTo(offset + 1)
        }

        internal fun jumpToRawTokenIndex(rawTokenIndex: Int) {
            jumpTo(rawTokenIndex - startRawTokenIndex)
        }

        /**
         * After each move, whitespace and comments are skipped so nextToken is a significant
         * token, or null at end of input.
         */
        private fun jumpTo(newOffset: Int) {
            offset = newOffset
            while (true) {
                val type = builder.rawLookup(offset) ?: return
                if (!builder.isWhitespaceOrComment(type)) return
                offset++
            }
        }
    }

    enum class ElementType {
        ARROW_FUNCTION,
    }

    private val MATCHED_PARENS_KEY: Key<MatchedBraceCache> =
        Key.create<MatchedBraceCache>("js.arrow.function.recognizer.matched.parens")

    /**
     * rollbackTo restores only the offset and leaves lastElementType alone. done prefers an
     * explicit type, then the marker's own type; if both are null, nothing is recorded.
     */
    private class ElementTypeMarker(
        private val state: State,
        private val savedOffset: Int,
        private val elementType: ElementType?
    ) : Marker<ElementType?> {
        override fun rollbackTo() {
            state.offset = savedOffset
        }

        override fun done(type: ElementType?) {
            var newLastElementType: ElementType?
            if (type == null) {
                if (elementType == null) {
                    return
                }
                newLastElementType = elementType
            } else {
                newLastElementType = type
            }
            state.lastElementType = newLastElementType
        }
    }

    /**
     * Maps the raw index of an opener to the index one past its closer, or to NO_MATCH. UNKNOWN is
     * the map default for openers not yet scanned.
     */
    private class MatchedBraceCache(private val parens: Map<IElementType?, IElementType?>) {

        private val ends: Int2IntOpenHashMap = Int2IntOpenHashMap().apply { defaultReturnValue(UNKNOWN) }

        fun findEnd(builder: PsiBuilder, start: Int): Int {
            val cacheValue = ends[start]
            if (cacheValue != UNKNOWN) return cacheValue
            scan(builder, start)
            return ends[start]
        }

        /**
         * rawLookup is relative to the builder's position, so index - base turns an absolute index
         * into a lookahead. A stack of open brackets is kept: for "( [ a ] )", both brackets are
         * pushed, "]" records the end of "[", and ")" records the end of "(" and returns.
         */
        private fun scan(builder: PsiBuilder, start: Int) {
            val base: Int = builder.rawTokenIndex()
            val openOffsets = IntArrayList()
            val openTypes = ArrayList<IElementType?>()

            var index = start
            while (true) {
                ProgressManager.checkCanceled()
                val type: IElementType? = builder.rawLookup(index - base)
                val expectedClosing = if (openTypes.isEmpty()) null else parens[openTypes.last()]

                if (type == null) {
                    break
                }
                if (openTypes.isNotEmpty() && type === expectedClosing) {
                    openTypes.removeLast()
                    val openedOffset = openOffsets.removeInt(openOffsets.size - 1)
                    ends.put(openedOffset, index + 1)
                    if (openTypes.isEmpty()) return
                    index++
                    continue
                } else if (parens.containsValue(type)) break
                if (!parens.containsKey(type)) {
                    index++
                    continue
                }

                // A nested opener that was already scanned is jumped over using its cached end. If
                // it is known to be unmatched, every enclosing opener is unmatched too.
                val end = ends[index]
                if (end == NO_MATCH) break
                if (end != UNKNOWN) {
                    index = end
                    continue
                }
                openOffsets.add(index)
                openTypes.add(type)
                index++
            }

            // Brackets still open here have no match
            for (i in openOffsets.indices) {
                ends.put(openOffsets.getInt(i), NO_MATCH)
            }
        }

        companion object {
            const val NO_MATCH: Int = -1
            private const val UNKNOWN = -2
        }
    }

    /**
     * Chosen from the parser's type parser: Flow gives JAVASCRIPT, which has type parameters and
     * return types but no type arguments.
     */
    enum class Dialect(val hasTypeParameters: Boolean, val hasReturnType: Boolean, val hasTypeArguments: Boolean) {
        JAVASCRIPT_WITHOUT_TYPES(false, false, false),
        JAVASCRIPT(true, true, false),
        TYPESCRIPT(true, true, true);

        companion object {
            fun of(functionParser: JSFunctionParser<*>): Dialect {
                return when (functionParser.parser.typeParser) {
                    is FlowInJSPsiTypeParser -> JAVASCRIPT
                    is TypeScriptPsiTypeParser -> TYPESCRIPT
                    else -> JAVASCRIPT_WITHOUT_TYPES
                }
            }
        }
    }
}
