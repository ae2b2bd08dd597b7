/*
 * Parses Flow type annotations on top of the TypeScript type parser, reading tokens from the
 * shared PsiBuilder and closing markers into Flow and TypeScript element types. It adds maybe
 * types (?T), lone * types, {| |} object types, parenthesised groups that can become function
 * types, %checks predicates, object spreads and +/- variance signs. parseDistinctType is the entry
 * for one type: parseDistinctTypeInner reads its prefix form, then each following => turns what
 * was parsed into a parameter list and parses a return type. ARROW_FUNCTION_RETURN_TYPE_KEY,
 * stored as builder user data, is the shared state that stops => from starting a function type.
 */
package com.intellij.lang.javascript.flow.psi

import com.intellij.lang.PsiBuilder
import com.intellij.lang.ecmascript6.parsing.ES6Parser
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSKeywordSets
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptCoreBundle
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptPsiTypeParser
import com.intellij.lang.javascript.flow.BasicFlowJSStubElementTypes
import com.intellij.lang.javascript.flow.FlowJSElementTypes
import com.intellij.lang.javascript.parsing.JavaScriptParserBase
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructureLeaf
import com.intellij.lang.javascript.parsing.modifiers.JSOneOfModifiersStructure
import com.intellij.lang.javascript.parsing.modifiers.JSOrderedModifiersStructure
import com.intellij.lang.typescript.BasicTypeScriptStubElementTypes
import com.intellij.openapi.util.Key
import com.intellij.psi.tree.IElementType
import kotlin.jvm.JvmField

open class FlowInJSPsiTypeParser<T : ES6Parser>(parser : T
) : TypeScriptPsiTypeParser<T>(parser) {
  companion object {
    @JvmField
    protected val ARROW_FUNCTION_RETURN_TYPE_KEY = Key.create<Boolean>("js.parser.arrow.function.return.type")

    /**
     * Ordered modifiers for a type member: an optional static, then at most one of + or -, as in
     * static +x: T.
     */
    private val TYPE_MEMBER_MODIFIERS: JSModifiersStructure = JSOrderedModifiersStructure(
      arrayOf(
        JSModifiersStructureLeaf(JSTokenTypes.STATIC_KEYWORD),
        JSOneOfModifiersStructure(JSTokenTypes.PLUS, JSTokenTypes.MINUS)
      )
    )
  }

  /**
   * Each union or intersection member is parsed as a distinct type with readonly allowed.
   */
  override fun parseUnionOrIntersectionComponent(functionTypeAllowed: Boolean): Boolean {
    return parseDistinctType(functionTypeAllowed, true)
  }

  override fun tryParseFunctionReturnType(): Boolean {
    // After the colon the type may be left out when %checks follows directly, as in `: %checks`;
    // result then stays true.
    if (builder.tokenType === JSTokenTypes.COLON) {
      builder.advanceLexer()
      var result = true
      if (builder.tokenType !== JSTokenTypes.PERC) {
        result = parseType()
      }
      tryParseTypePredicate()
      return result
    }
    return super.tryParseFunctionReturnType()
  }

  /**
   * The marker already precedes the closed parameter list, so closing it as FLOW_FUNCTION_TYPE
   * spans parameters, => and return type.
   */
  override fun parseFunctionReturnType(marker: PsiBuilder.Marker, result: Boolean): Boolean {
    var result1 = result
    // Kotlin's Boolean and is not short-circuiting, so the return type is still parsed when => is
    // missing, and the missing => is reported as an error.
    result1 = result1 and JavaScriptParserBase.checkMatches(builder, JSTokenTypes.EQGT, "javascript.parser.message.expected.eqgt")

    result1 = result1 and parseInUnionOrIntersectionType(
      true, true, builder.getUserData(ARROW_FUNCTION_RETURN_TYPE_KEY) != true
    )
    marker.done(BasicFlowJSStubElementTypes.FLOW_FUNCTION_TYPE)
    return result1
  }

  /**
   * Always succeeds without reading any tokens.
   */
  override fun tryParseArrowFunctionReturnType(): Boolean {
    return true
  }

  /**
   * Ignores whether this is the first union component; only the context decides.
   */
  override fun isFunctionTypeAllowed(isFirstComponent: Boolean, allowedByContext: Boolean): Boolean {
    return allowedByContext
  }

  /**
   * For `A => B`, the marker opened before A is closed as a parameter list once => is seen, a
   * marker preceding it becomes the function type, and a new marker preceding that one is kept for
   * a further =>.
   */
  override fun parseDistinctType(functionTypeAllowed: Boolean, readonlyTypeAllowed: Boolean): Boolean {
    var functionTypeAllowed1 = functionTypeAllowed
    var functionTypeStartMarker = builder.mark()
    var result = parseDistinctTypeInner(functionTypeAllowed1)
    if (builder.getUserData(ARROW_FUNCTION_RETURN_TYPE_KEY) == true) functionTypeAllowed1 = false

    while (functionTypeAllowed1 && builder.tokenType === JSTokenTypes.EQGT) {
      val precedingMarker = functionTypeStartMarker.precede()
      functionTypeStartMarker.done(parser.functionParser.parameterListElementType)
      functionTypeStartMarker = precedingMarker
      val newFunctionTypeStartMarker = functionTypeStartMarker.precede()
      // The current result is passed in, so an earlier failure is carried into the function type.
      result = result and parseFunctionReturnType(functionTypeStartMarker, result)
      functionTypeStartMarker = newFunctionTypeStartMarker
    }
    // On failure, unless a colon follows, everything since the start is rolled back and re-read
    // with function types off, and false is returned.
    if (!result && builder.tokenType !== JSTokenTypes.COLON) {
      functionTypeStartMarker.rollbackTo()
      parseDistinctTypeInner(false)
      return false
    }
    // The marker left over from the last iteration is unused and must be dropped.
    functionTypeStartMarker.drop()
    return result
  }

  /**
   * markerForArrayType opens before the prefix form and is handed to parseSuffixType; every path
   * that does not hand it over drops it before returning.
   */
  private fun parseDistinctTypeInner(functionTypeAllowed: Boolean): Boolean {
    val firstToken = builder.tokenType
    val markerForArrayType = builder.mark()
    // For ?T, the inner result is ignored; only the suffix result is returned.
    if (firstToken === JSTokenTypes.QUEST) {
      val maybeMarker = builder.mark()
      builder.advanceLexer()
      parseDistinctType(functionTypeAllowed, true)
      maybeMarker.done(BasicFlowJSStubElementTypes.MAYBE_TYPE)
      return parseSuffixType(markerForArrayType)
    }
    else if (firstToken === JSTokenTypes.MULT) {
      val singleMarker = builder.mark()
      builder.advanceLexer()
      singleMarker.done(singleTypeElementType)
      return parseSuffixType(markerForArrayType)
    }
    else if (firstToken === JSTokenTypes.FUNCTION_KEYWORD) {
      return parserSingleType() and parseSuffixType(markerForArrayType)
    }
    else if (firstToken === JSTokenTypes.LBRACE_OR) {
      // {| ... |} is parsed as an object type that must close with |}.
      return parseObjectType(JSTokenTypes.OR_RBRACE, "javascript.parser.message.missing.or_rbrace") and parseSuffixType(markerForArrayType)

    }
    else if (firstToken === JSTokenTypes.LPAR) {
      // Plain (, or () and groups starting with ( & or ( |, fall through to the superclass parse.
      val isNamedFunctionTypeParameter = functionTypeAllowed && isFunctionTypeExpected
      val lookahead = builder.lookAhead(1)
      if (!isNamedFunctionTypeParameter && lookahead !== JSTokenTypes.RPAR && lookahead !== JSTokenTypes.AND && lookahead !== JSTokenTypes.OR) {
        val beforeLBrace = builder.mark()
        builder.advanceLexer()
        val afterLBrace = builder.mark()
        // The arrow flag is cleared while the inner type is parsed, so => inside the parentheses
        // can form a function type, and it is restored afterwards.
        val alreadyProcessingArrow: Boolean? = builder.getUserData(ARROW_FUNCTION_RETURN_TYPE_KEY)
        builder.putUserData(ARROW_FUNCTION_RETURN_TYPE_KEY, null)
        parseDistinctType(true, true)
        builder.putUserData(ARROW_FUNCTION_RETURN_TYPE_KEY, alreadyProcessingArrow)
        val tokenAfterType = builder.tokenType
        // A comma means a parameter list, as in (string, number) => void: the first type becomes a
        // parameter, the rest are read as parameters, and a return type follows.
        if (tokenAfterType === JSTokenTypes.COMMA) {
          afterLBrace.done(parser.functionParser.parameterType)
          parseFunctionParameters(false)
          JavaScriptParserBase.checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")
          beforeLBrace.done(parser.functionParser.parameterListElementType)
          val markerBeforeReturnType = beforeLBrace.precede()
          parseFunctionReturnType(markerBeforeReturnType, true)
        }
        else if (tokenAfterType !== JSTokenTypes.AND && tokenAfterType !== JSTokenTypes.OR) {
          // Anything other than ) after a lone type is an error; all three markers are dropped and
          // false is returned.
          if (tokenAfterType !== JSTokenTypes.RPAR) {
            builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.rparen"))
            afterLBrace.drop()
            beforeLBrace.drop()
            markerForArrayType.drop()
            return false
          }
          // (T) => R becomes a function type only if function types are allowed and no arrow
          // return type was already being parsed; dropping afterLBrace puts T directly in the
          // parameter list.
          if (builder.lookAhead(1) === JSTokenTypes.EQGT && functionTypeAllowed && alreadyProcessingArrow != true) {
            builder.advanceLexer()
            afterLBrace.drop()
            beforeLBrace.done(parser.functionParser.parameterListElementType)
            val markerBeforeReturnType = beforeLBrace.precede()
            parseFunctionReturnType(markerBeforeReturnType, true)
          }
          else {
            // A plain parenthesised type; both markers are dropped, so the parentheses leave no
            // node.
            builder.advanceLexer()
            afterLBrace.drop()
            beforeLBrace.drop()
          }
        }
        else {
          // For (A | B) the first type and the rest form one union or intersection node; the first
          // argument is true only for |. A following comma turns that node into the first
          // parameter.
          builder.advanceLexer()
          parseInUnionOrIntersectionType(tokenAfterType === JSTokenTypes.OR, false, functionTypeAllowed)
          afterLBrace.done(BasicTypeScriptStubElementTypes.UNION_OR_INTERSECTION_TYPE)
          beforeLBrace.drop()
          if (builder.tokenType === JSTokenTypes.COMMA) {
            val precede = afterLBrace.precede()
            precede.done(parser.functionParser.parameterType)
            parseFunctionParameters(false)
          }
          JavaScriptParserBase.checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")
        }
        return parseSuffixType(markerForArrayType)
      }
    }
    markerForArrayType.drop()
    return super.parseDistinctType(functionTypeAllowed, true)
  }

  override fun parseTypeMember(): Boolean {
    val typeMemberMarker = builder.mark()
    // An object spread ...T may have no type when }, comma or semicolon follows directly.
    if (builder.tokenType === JSTokenTypes.DOT_DOT_DOT) {
      builder.advanceLexer()
      val tokenType = builder.tokenType
      if (tokenType !== JSTokenTypes.RBRACE && tokenType !== JSTokenTypes.COMMA && tokenType !== JSTokenTypes.SEMICOLON) {
        parseType()
      }
      typeMemberMarker.done(FlowJSElementTypes.OBJECT_TYPE_SPREAD)
      forceCheckForSemicolonOrComma()
      return true
    }

    // get or set counts as an accessor only when an identifier name follows; otherwise it stays a
    // member name.
    if (JSTokenTypes.GET_SET.contains(builder.tokenType) && JSKeywordSets.IDENTIFIER_NAMES.contains(builder.lookAhead(1))) {
      val attributeMarker = builder.mark()
      builder.advanceLexer()
      attributeMarker.done(parser.functionParser.attributeListElementType)
    }

    parser.parseModifiers(TYPE_MEMBER_MODIFIERS, true, AFTER_TYPE_MEMBER_MODIFIERS_PREDICATE)
    return super.parseTypeMember(typeMemberMarker)
  }

  override fun isIndexSignatureProperty(): Boolean {
    // An index signature is recognised only when [ starts the member.
    return builder.tokenType === JSTokenTypes.LBRACKET
  }

  override fun parseIndexSignatureNoMarker(marker: PsiBuilder.Marker, checkSemicolon: Boolean): Boolean {
    return TypeScriptPsiTypeParser.parseIndexSignatureNoMarker(marker, builder, parser, checkSemicolon, false)
  }

  override fun getFunctionSignatureElementType(): IElementType {
    return BasicFlowJSStubElementTypes.FLOW_FUNCTION_SIGNATURE
  }

  override fun tryParseType(): Boolean {
    // When the forced-type flag is set and no colon follows, an error is reported, but parsing
    // still goes on.
    if (builder.getUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY) == true && builder.tokenType !== JSTokenTypes.COLON) {
      builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.colon"))
    }
    return super.tryParseType()
  }

  /**
   * Accepts forms such as +T, T = D, T: B and -T: B = D.
   */
  override fun parseTypeParameter(): Boolean {
    val typeParameter = builder.mark()
    if (builder.tokenType === JSTokenTypes.PLUS || builder.tokenType === JSTokenTypes.MINUS) {
      builder.advanceLexer()
    }

    // Without a name the marker is dropped, so no TYPE_PARAMETER node is made; a sign already read
    // stays consumed.
    if (!isIdentifierToken(builder.tokenType)) {
      builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.identifier"))
      typeParameter.drop()
      return false
    }

    builder.advanceLexer()

    if (builder.tokenType === JSTokenTypes.EQ) {
      builder.advanceLexer()
      parseType()
    }
    else if (builder.tokenType === JSTokenTypes.COLON) {
      builder.advanceLexer()
      // A failed bound still closes the TYPE_PARAMETER node, but false is returned.
      if (!parseType()) {
        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.typename"))
        typeParameter.done(BasicTypeScriptStubElementTypes.TYPE_PARAMETER)
        return false
      }
      if (builder.tokenType === JSTokenTypes.EQ) {
        builder.advanceLexer()
        parseType()
      }
    }

    typeParameter.done(BasicTypeScriptStubElementTypes.TYPE_PARAMETER)
    return true
  }

  override fun parseFunctionParameterList(): Boolean {
    if (!tryParseTypeParameterList()) {
      return true
    }

    if (builder.tokenType === JSTokenTypes.LPAR) {
      val parameterList = builder.mark()
      builder.advanceLexer()

      val result = parseFunctionParameters(true)

      if (builder.tokenType === JSTokenTypes.RPAR) {
        builder.advanceLexer()
      }

      parameterList.done(parser.functionParser.parameterListElementType)
      return result
    }
    else {
      // Without ( an error is reported and an empty parameter list is still closed, so the tree
      // always has one.
      builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.lparen"))
      val parameterList = builder.mark()
      parameterList.done(parser.functionParser.parameterListElementType)
      return true
    }
  }

  /**
   * With first false, a parameter is taken as already parsed, so the first round needs a comma.
   * The loop ends at ), at a missing comma, or at an allowed trailing comma.
   */
  private fun parseFunctionParameters(first: Boolean): Boolean {
    var isFirst = first
    var result = true
    while (builder.tokenType !== JSTokenTypes.RPAR) {
      if (isFirst) {
        isFirst = false
      }
      else {
        if (builder.tokenType !== JSTokenTypes.COMMA) {
          builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.comma.or.rparen"))
          result = false
          break
        }
        builder.advanceLexer()
        if (builder.tokenType === JSTokenTypes.RPAR && parser.functionParser.allowLastCommaInParameterAndArgumentList()) break
      }

      val parameter = builder.mark()

      if (builder.tokenType === JSTokenTypes.DOT_DOT_DOT) {
        builder.advanceLexer()
      }


      // A name is read only when a colon follows, directly or after ?, as in x: T or x?: T;
      // otherwise the parameter is just a type.
      if (JSKeywordSets.IDENTIFIER_NAMES.contains(builder.tokenType) && (builder.lookAhead(1) === JSTokenTypes.COLON ||
                                                                         (builder.lookAhead(1) === JSTokenTypes.QUEST && builder.lookAhead(
                                                                           2
                                                                         ) === JSTokenTypes.COLON))) {
        builder.advanceLexer()
        if (builder.tokenType === JSTokenTypes.QUEST) {
          parser.functionParser.parseParameterOptionalMark()
        }

        builder.advanceLexer()
      }

      // One failed parameter type makes the whole result false, but the loop goes on.
      result = result and parseType()
      parameter.done(parser.functionParser.parameterType)
    }
    return result
  }

  override fun parseTypeAliasType(): Boolean {
    // An optional `: T` constraint before = is closed as TYPE_PARAMETER_CONSTRAINT.
    if (builder.tokenType === JSTokenTypes.COLON) {
      builder.advanceLexer()
      val typeConstraint = builder.mark()
      parseType()
      typeConstraint.done(BasicTypeScriptStubElementTypes.TYPE_PARAMETER_CONSTRAINT)
    }
    // A missing = is reported unless the opaque-type flag is set; false is returned either way,
    // and no right-hand type is parsed.
    if (builder.tokenType !== JSTokenTypes.EQ) {
      if (builder.getUserData(FlowJSPsiTypeParser.OPAQUE_TYPE_KEY) != true) {
        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.equal"))
      }
      return false
    }
    builder.advanceLexer()
    return parseType()
  }

  override fun getTypeNameExpectedMessage(): String {
    return JavaScriptCoreBundle.message("javascript.parser.message.expected.typename.or.*")
  }

  protected fun tryParseTypePredicate() {
    // Returns without reading anything unless % comes next.
    if (builder.tokenType !== JSTokenTypes.PERC) {
      return
    }
    val typePredicate = builder.mark()
    builder.advanceLexer()
    // A word other than checks is reported, but it is still consumed, and the predicate node is
    // closed.
    if (builder.tokenType !== JSTokenTypes.IDENTIFIER || builder.tokenText != "checks") {
      builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.checks"))
    }
    builder.advanceLexer()
    if (builder.tokenType === JSTokenTypes.LPAR) {
      parser.expressionParser.parseParenthesizedExpression()
    }
    typePredicate.done(FlowJSElementTypes.TYPE_PREDICATE)
  }

  override fun parseTypeOfInnerExpression(): Boolean {
    // typeof (expr) is wrapped in a PARENTHESIZED_EXPRESSION. If the inner parse fails, the marker
    // is dropped and false is returned; a missing ) is reported, but true is still returned.
    if (builder.tokenType === JSTokenTypes.LPAR) {
      val parenMarker = builder.mark()
      builder.advanceLexer()
      if (!super.parseTypeOfInnerExpression()) {
        parenMarker.drop()
        return false
      }
      if (builder.tokenType !== JSTokenTypes.RPAR) {
        builder.error(JavaScriptCoreBundle.message("javascript.parser.message.expected.rparen"))
      }
      else {
        builder.advanceLexer()
      }
      parenMarker.done(JSElementTypes.PARENTHESIZED_EXPRESSION)
      return true
    }
    return super.parseTypeOfInnerExpression()
  }

  /**
   * A single template literal is not accepted as a type here.
   */
  override fun allowSingleTemplateLiteralInType(): Boolean {
    return false
  }

  /**
   * A trailing comma in type arguments is accepted.
   */
  override fun allowTypeArgumentsTrailingComma(): Boolean {
    return true
  }
}
