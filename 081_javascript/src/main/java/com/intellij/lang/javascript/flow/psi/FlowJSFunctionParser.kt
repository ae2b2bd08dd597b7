/*
 * Adapts the JSX function parser to Flow by handling `declare` prefixes, type-only parameters,
 * `this` as a parameter name, `async <T>` arrows and Flow element types. parseAttributesList sets
 * the methods-emptiness flag that parseSingleParameter reads later, so the attribute list has to
 * be parsed before the parameters for type-only parameters to be accepted. Arrow detection hands
 * off to FlowJSArrowFunctionDetector inside a marker that is rolled back.
 */
package com.intellij.lang.javascript.flow.psi

import com.intellij.lang.PsiBuilder
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptParserBundle
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXFunctionParser
import com.intellij.lang.javascript.flow.flowJSElementTypes
import com.intellij.lang.javascript.parsing.JSFunctionParser
import com.intellij.lang.typescript.BasicTypeScriptElementTypes
import com.intellij.psi.tree.IElementType

class FlowJSFunctionParser(parser: FlowJSParser) : JSXFunctionParser<FlowJSParser>(parser) {
  override fun parseParameterOptionalMark() {
    if (builder.tokenType == JSTokenTypes.QUEST) {
      builder.advanceLexer()
    }
  }

  /**
   * For `declare [async] [export]`, wraps the prefix in an attribute list element and marks
   * methods as always empty. `async` is consumed only when `function` follows it, and the flag
   * records that it was seen.
   */
  override fun parseAttributesList(): Boolean {
    if (builder.tokenType === JSTokenTypes.DECLARE_KEYWORD) {
      val attrList = builder.mark()
      builder.advanceLexer() //'declare'
      if (builder.tokenType === JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) === JSTokenTypes.FUNCTION_KEYWORD) {
        builder.advanceLexer() //'async'
        builder.putUserData(JSFunctionParser.HAD_ASYNC_MODIFIER_KEY, true) // async function
      }
      if (builder.tokenType === JSTokenTypes.EXPORT_KEYWORD) builder.advanceLexer()
      attrList.done(attributeListElementType)
      builder.putUserData(JSFunctionParser.methodsEmptinessKey, JSFunctionParser.MethodEmptiness.ALWAYS)
      return true
    }
    return super.parseAttributesList()
  }

  override fun parseSingleParameter(parameter: PsiBuilder.Marker): Boolean {
    // Type-only parameters are accepted only under ALWAYS, which the `declare` branch above sets, or when a type is forced.
    if (builder.getUserData(JSFunctionParser.methodsEmptinessKey) != JSFunctionParser.MethodEmptiness.ALWAYS &&
        builder.getUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY) != true) {
      return super.parseSingleParameter(parameter)
    }

    // Reaching this point means one of the two flags is set, so this value holds here and the
    // lookahead decides the branch below.
    val isTypeRequired = builder.getUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY) == true ||
                         builder.getUserData(JSFunctionParser.methodsEmptinessKey) == JSFunctionParser.MethodEmptiness.ALWAYS

    // Example: in `(string, number)` the token after `string` is a comma, so `string` is parsed as
    // a type; `(x: string)` or `(x?: T)` takes the name path instead.
    if (isTypeRequired && (!isParameterName(true, builder.tokenType) ||
        builder.lookAhead(1) != JSTokenTypes.COLON && builder.lookAhead(1) != JSTokenTypes.QUEST)) {
      //if type is required, it's not allowed to defer type parsing. Parsing 'Type' directly prevent from treating 'Type' as parameter name
      if (parser.typeParser.parseType()) {
        parameter.done(parameterType)
        return true
      }
    }
    else {
      val attempt = doParseSingleParameter()
      val elementType = attempt.elementType
      if (elementType != null && attempt.isAcceptable) {
        parameter.done(elementType)
        return true
      }
    }

    // Both paths end here on failure, and the marker is dropped so no empty parameter node is left
    // behind.
    builder.error(JavaScriptParserBundle.message("javascript.parser.message.expected.formal.parameter.name"))
    parameter.drop()
    return false
  }

  override fun isFunctionDeclarationStart(): Boolean {
    if (builder.tokenType == JSTokenTypes.DECLARE_KEYWORD && builder.lookAhead(1) == JSTokenTypes.ASYNC_KEYWORD) {
      return true
    }
    return super.isFunctionDeclarationStart()
  }

  /**
   * This is always true, so the detector's first-parameter check never rejects a token.
   */
  override fun isValidFirstParameterStart(next: IElementType?): Boolean = true

  override fun isArrowFunction(): Boolean {
    // The marker is always rolled back, so detection consumes no tokens whatever the result.
    val marker = builder.mark()
    try {
      if (builder.tokenType === JSTokenTypes.ASYNC_KEYWORD &&
          isAcceptableLambdaTokenAfterAsync(builder.lookAhead(1))
      ) {
        builder.advanceLexer() //skip 'async'
      }

      // Fast path for a bare parameter such as `x => x`.
      if (isIdentifierToken(builder.tokenType) && JSTokenTypes.ARROWS.contains(builder.lookAhead(1))) return true

      return FlowJSArrowFunctionDetector.checkArrowFunctionExpression(builder, this)
    }
    finally {
      marker.rollbackTo()
    }
  }

  override fun isAcceptableLambdaTokenAfterAsync(tokenType: IElementType?): Boolean {
    // Adding `<` lets `async <T>(x: T) => x` be tried as an arrow function.
    return super.isAcceptableLambdaTokenAfterAsync(tokenType) || tokenType === JSTokenTypes.LT
  }

  override fun getFunctionDeclarationElementType(): IElementType {
    return flowJSElementTypes.flowJsFunction
  }

  override fun getFunctionExpressionElementType(): IElementType {
    return flowJSElementTypes.flowJsFunctionExpression
  }

  override fun isParameterName(allowPropertyNameAsIdentifier: Boolean, tokenType: IElementType?): Boolean {
    // Accepting `this` lets `this: T` parse as a parameter.
    return super.isParameterName(allowPropertyNameAsIdentifier, tokenType) || tokenType === JSTokenTypes.THIS_KEYWORD
  }

  override fun getParameterListElementType(): IElementType {
    return BasicTypeScriptElementTypes.TYPESCRIPT_PARAMETER_LIST
  }
}
