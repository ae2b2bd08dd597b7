/*
 * Base for JavaScript parser parts: it holds the owning parser and its PsiBuilder, answers dialect
 * questions through the parser's dialect and offers token helpers. remapCurrentTokenToIdentifier
 * retypes the current token as IDENTIFIER unless the builder carries PROHIBIT_TOKEN_REMAPPING, and
 * advanceIdentifier does that and then consumes the token. JSDocBinder instances decide whether a
 * leading doc comment joins an element, and the companion helpers delegate line terminator checks
 * and report a missing expected token.
 */
package com.intellij.lang.javascript.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiBuilderUtil
import com.intellij.lang.WhitespacesAndCommentsBinder
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptParserBundle
import com.intellij.openapi.util.Key
import com.intellij.psi.tree.IElementType
import org.jetbrains.annotations.PropertyKey

@OptIn(ExperimentalStdlibApi::class)
open class JavaScriptParserBase<T : JavaScriptParser> protected constructor(@JvmField val parser: T) {
  @JvmField
  protected val builder: PsiBuilder

  init {
    this.builder = parser.builder
  }

  protected fun isECMAL4(): Boolean {
    return parser.getDialect().isECMA4
  }

  protected fun isECMA6(): Boolean {
    return parser.getDialect().isECMA6
  }

  protected fun isJavaScript(): Boolean {
    return parser.getDialect().isJavaScript
  }

  protected fun isJSorTS(): Boolean {
    val dialect: DialectOptionHolder = parser.getDialect()
    return dialect.isJavaScript || dialect.isTypeScript
  }

  protected fun isIdentifierToken(tokenType: IElementType?): Boolean {
    // IDENTIFIER and PRIVATE_IDENTIFIER count directly; any other type is left to the parser's own
    // isIdentifierToken.
    return if (tokenType === JSTokenTypes.IDENTIFIER || tokenType === JSTokenTypes.PRIVATE_IDENTIFIER) true else parser.isIdentifierToken(tokenType)
  }

  protected val tokenCharSequence: CharSequence?
    get() = if (builder.eof()) null else PsiBuilderUtil.rawTokenText(builder, 0)

  /**
   * Retyping before advancing puts the consumed token in the tree as IDENTIFIER, unless remapping
   * is prohibited.
   */
  protected fun advanceIdentifier(currentTokenType: IElementType?) {
    remapCurrentTokenToIdentifier(currentTokenType)
    builder.advanceLexer()
  }

  /**
   * Remaps the current token to IDENTIFIER unless remapping is prohibited for the builder.
   * The remap is restored on rollback.
   */
  protected fun remapCurrentTokenToIdentifier(currentTokenType: IElementType?) {
    // Tokens that are already IDENTIFIER or PRIVATE_IDENTIFIER are left alone, so a private
    // identifier keeps its own type.
    if (builder.getUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING) != true &&
        currentTokenType !== JSTokenTypes.IDENTIFIER && currentTokenType !== JSTokenTypes.PRIVATE_IDENTIFIER) {
      builder.remapCurrentTokenAndRestoreOnRollback(JSTokenTypes.IDENTIFIER)
    }
  }

  enum class ForceContext {
    Type,
    TypeAllowEmpty,
    Parameter
  }

  /**
   * Picks where an element's left edge falls among the whitespace and comments before it: at a doc
   * comment if one can be reached, otherwise after all of them.
   */
  private class JSDocBinder constructor(private val allowExtraLineBreak: Boolean) : WhitespacesAndCommentsBinder {
    override fun getEdgePosition(tokens: List<IElementType>,
                                 atStreamEdge: Boolean,
                                 getter: WhitespacesAndCommentsBinder.TokenTextGetter): Int {
      var i = tokens.size - 1
      var type = if (i >= 0) tokens[i] else null
      while (type === JSTokenTypes.WHITE_SPACE || type === JSTokenTypes.END_OF_LINE_COMMENT) {
        if (!allowExtraLineBreak && type === JSTokenTypes.WHITE_SPACE) {
          val tokenText = getter[i]
          val count: Int = tokenText.count { it == '\n' }
          // Without allowExtraLineBreak, a blank line (two or more newlines in one whitespace
          // token) stops the walk; for example [DOC_COMMENT, WHITE_SPACE "\n\n"] then returns 2,
          // while with the flag set it returns 0.
          if (count > 1) break
        }
        type = if (--i >= 0) tokens[i] else null
      }
      if (type === JSElementTypes.DOC_COMMENT) {
        return i
      }
      // No doc comment was reached, so every preceding token stays outside the element.
      return tokens.size
    }
  }

  companion object {
    @JvmField
    val FORCE_CONTEXT_KEY: Key<ForceContext> = Key.create<ForceContext>("FORCE_CONTEXT")
    @JvmField
    var MAX_TREE_DEPTH: Int = 100
    /**
     * Binds a preceding doc comment to the element, even when blank lines separate them.
     */
    @JvmField
    val INCLUDE_DOC_COMMENT_AT_LEFT: WhitespacesAndCommentsBinder = JSDocBinder(true)
    /**
     * Binds a preceding doc comment to the element unless a blank line separates them.
     */
    @JvmField
    val INCLUDE_DOC_COMMENT_AT_LEFT_NO_EXTRA_LINEBREAK: WhitespacesAndCommentsBinder = JSDocBinder(false)

    @JvmStatic
    fun hasLineTerminatorBefore(builder: PsiBuilder): Boolean {
      return LineTerminators.hasLineTerminatorBefore(builder)
    }

    @JvmStatic
    fun hasLineTerminatorAfter(builder: PsiBuilder): Boolean {
      return LineTerminators.hasLineTerminatorAfter(builder)
    }

    @JvmStatic
    fun hasLineTerminator(builder: PsiBuilder,
                          at: Int): Boolean {
      return LineTerminators.hasLineTerminator(builder, at)
    }

    @JvmStatic
    fun checkMatches(builder: PsiBuilder, token: IElementType, @PropertyKey(resourceBundle = "messages.JavaScriptParserBundle") errorMessageKey: String): Boolean {
      if (builder.getTokenType() === token) {
        builder.advanceLexer()
        return true
      }
      builder.error(JavaScriptParserBundle.message(errorMessageKey))
      return false
    }
  }
}
