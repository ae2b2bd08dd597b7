/*
 * Decides by lookahead whether the tokens at the cursor form a Flow arrow function: optional type
 * parameters, then a parenthesized parameter list, then an optional return type, then an arrow.
 * checkArrowFunctionExpression walks the list and passes each parameter to
 * checkCommaSeparatedListElement. That method answers YES or NO once one token settles the
 * question, and UNSURE otherwise. Both methods use skipParentheses to jump over balanced bracket
 * groups. The scan advances the builder and leaves it wherever it stopped, so callers must roll
 * back afterwards.
 */
package com.intellij.lang.javascript.flow.psi

import com.intellij.lang.PsiBuilder
import com.intellij.lang.javascript.JSKeywordSets
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.parsing.ExpressionParser
import com.intellij.lang.javascript.parsing.JSArrowFunctionDetector
import com.intellij.lang.javascript.parsing.JSFunctionParser
import com.intellij.psi.tree.IElementType
import com.intellij.util.ThreeState

import java.util.ArrayDeque
import java.util.Deque

object FlowJSArrowFunctionDetector {
  /**
   * Holds the shared bracket pairs plus `<`/`>`, and is used only after a colon inside a
   * parameter, where `<` opens type arguments rather than a comparison.
   */
  private val GENERIC_PARENS = mapOf(
    JSTokenTypes.LT to JSTokenTypes.GT,
  ) + JSArrowFunctionDetector.PARENS

  fun checkArrowFunctionExpression(builder: PsiBuilder, parser: JSFunctionParser<*>): Boolean {
    if (!parseAngleBrackets(builder, parser)) return false

    if (builder.tokenType !== JSTokenTypes.LPAR) return false
    val next = builder.lookAhead(1)
    if (!parser.isValidFirstParameterStart(next)) return false
    builder.advanceLexer() //skip (

    // For an empty list `()`, a following colon starts a return type, and that is taken as proof
    // of an arrow function; any other token goes on to the final arrow test.
    if (next === JSTokenTypes.RPAR) {
      builder.advanceLexer() //skip )
      if (builder.tokenType === JSTokenTypes.COLON) return true
    }
    else {
      while (!builder.eof()) {
        if (builder.tokenType === JSTokenTypes.RPAR) {
          builder.advanceLexer() //skip )
          break
        }
        else if (builder.tokenType === JSTokenTypes.COMMA) {
          if (builder.lookAhead(1) === JSTokenTypes.EQ) {
            return true
          }
          else {
            builder.advanceLexer() //skip comma
          }
        }
        else {
          val result = checkCommaSeparatedListElement(builder, parser)
          if (result !== ThreeState.UNSURE) return result.toBoolean()
        }
      }
    }
    // Token remapping is switched off only while the return type is parsed, and the previous value
    // is restored in finally so enclosing parsing sees it unchanged even if this throws.
    val oldProhibitTokenRemapping = builder.getUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING)
    try {
      builder.putUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING, true)
      if (builder.tokenType === JSTokenTypes.COLON && !parser.parser.typeParser.tryParseArrowFunctionReturnType()) return false
    }
    finally {
      builder.putUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING, oldProhibitTokenRemapping)
    }
    return JSTokenTypes.ARROWS.contains(builder.tokenType)
  }

  /**
   * Returns false only when a `<` is present and does not parse as a type parameter list; with no
   * `<` there is nothing to check.
   */
  private fun parseAngleBrackets(builder: PsiBuilder, parser: JSFunctionParser<*>): Boolean {
    if (builder.tokenType === JSTokenTypes.LT) {
      val oldProhibitTokenRemapping = builder.getUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING)
      try {
        builder.putUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING, true)
        if (!parser.parser.typeParser.tryParseTypeParameterList()) {
          return false
        }
      }
      finally {
        builder.putUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING, oldProhibitTokenRemapping)
      }
    }
    return true
  }

  /**
   * Scans one parameter up to its top-level comma or `)`. Bracket groups are skipped whole, so
   * commas inside them never end the element, and every token after `=` is taken as the default
   * value. For example, `x?: T` gives YES at `?`, `a + b` gives NO at `+`, and a bare `a` reaches
   * the comma and gives UNSURE.
   */
  private fun checkCommaSeparatedListElement(builder: PsiBuilder, parser: JSFunctionParser<*>): ThreeState {
    var seenColon = false
    var seenEq = false

    while (!builder.eof()) {
      val token = builder.tokenType
      if (JSArrowFunctionDetector.PARENS.containsKey(token)) {
        if (!skipParentheses(builder, JSArrowFunctionDetector.PARENS)) {
          return ThreeState.NO
        }
        // the closing token has already been skipped
        continue
      }
      else if (seenColon && token === JSTokenTypes.LT) {
        if (!skipParentheses(builder, GENERIC_PARENS)) {
          return ThreeState.NO
        }
        continue
      }
      else if (token === JSTokenTypes.COMMA || token === JSTokenTypes.RPAR) {
        break
      }
      else if (seenEq) {
        builder.advanceLexer()
        continue
      }
      else if (token === JSTokenTypes.EQ) {
        seenEq = true
      }
      else if (token === JSTokenTypes.QUEST) {
        // A `?` before `:`, `=`, `,` or `)` can only be an optional-parameter mark.
        val lookAhead = builder.lookAhead(1)
        if (lookAhead === JSTokenTypes.COLON || lookAhead === JSTokenTypes.EQ || lookAhead === JSTokenTypes.COMMA || lookAhead === JSTokenTypes.RPAR) {
          return ThreeState.YES
        }
        // Any other `?` is read as a conditional expression unless it comes after a colon and
        // colon type casts are supported.
        if (!seenColon || !parser.supportsColonTypeCast()) {
          return ThreeState.NO
        }
      }
      else if (token === JSTokenTypes.COLON) {
        // Without colon type casts, `x:` inside parentheses must be a typed parameter; with them
        // it stays ambiguous.
        if (parser.supportsColonTypeCast()) {
          seenColon = true
        }
        else {
          return ThreeState.YES
        }
      }
      else if (!seenColon && token === JSTokenTypes.AT) {
        return ThreeState.YES
      }
      else if (seenColon || token === JSTokenTypes.DOT_DOT_DOT || JSKeywordSets.IDENTIFIER_NAMES.contains(token)) {
        // smth. valid
      }
      else {
        return ThreeState.NO
      }

      builder.advanceLexer() //skip current token
    }

    return ThreeState.UNSURE
  }

  /**
   * Keeps a stack of open tokens. It returns true with the lexer just past the closer that empties
   * the stack, and false on end of input or on a closer that does not match the innermost opener.
   * For example, opener O, then x, then nested opener O2, then y, then closers C2 and C pushes
   * twice, pops twice and stops after C.
   */
  private fun skipParentheses(builder: PsiBuilder, parens: Map<IElementType, IElementType>): Boolean {
    val stack: Deque<IElementType?> = ArrayDeque()
    val token = builder.tokenType
    assert(parens.containsKey(token))
    stack.push(token)
    builder.advanceLexer()
    while (!builder.eof()) {
      val token = builder.tokenType
      if (parens.get(stack.peek()) == token) {
        stack.pop()
      }
      else if (parens.containsValue(token)) {
        return false
      }
      else if (parens.containsKey(token)) {
        stack.push(token)
      }

      builder.advanceLexer()
      if (stack.isEmpty()) {
        return true
      }
    }
    return false
  }
}
