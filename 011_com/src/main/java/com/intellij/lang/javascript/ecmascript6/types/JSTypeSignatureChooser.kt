/*
 * Picks the function overload or overloads that best fit one call. The arguments, qualifier,
 * explicit type arguments and PSI context come from a JSCallItem, either a real one or a dummy
 * built from given values. Candidate types become FunctionTypeWithKind entries and are first
 * filtered by argument and type-argument counts. They are then checked for assignability, at times
 * in a first pass that ignores the inferred return types of contextually typed function arguments.
 * checkBestMatch keeps only the entries that share the best OverloadPriority, and when the winners
 * are assignable a single one is picked. The entry points that take resolve results map them to
 * function types, handle constructors and non-function results, and relabel non-assignable winners
 * with an argument-mismatch error.
 */
package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser.getMaxArgumentCount
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser.getMinArgumentCount
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser.mapContextualTypeForOverload
import com.intellij.lang.javascript.ecmascript6.types.OverloadPriority.ASSIGNABLE
import com.intellij.lang.javascript.ecmascript6.types.OverloadPriority.ASSIGNABLE_EXACT
import com.intellij.lang.javascript.ecmascript6.types.OverloadPriority.ASSIGNABLE_WITHOUT_PARAMETER_CHECK
import com.intellij.lang.javascript.ecmascript6.types.OverloadPriority.ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK
import com.intellij.lang.javascript.ecmascript6.types.OverloadPriority.INCORRECT_GENERICS_LENGTH
import com.intellij.lang.javascript.ecmascript6.types.OverloadPriority.INCORRECT_PARAMETERS_LENGTH
import com.intellij.lang.javascript.ecmascript6.types.OverloadPriority.UNKNOWN
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness.FULL
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness.NO_INFERRED_RETURN_TYPE_CHECK
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness.NO_RESOLVE
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness.UNIQUE
import com.intellij.lang.javascript.evaluation.JSExpressionTypeFactory
import com.intellij.lang.javascript.psi.JSCallItem
import com.intellij.lang.javascript.psi.JSCallLikeExpression
import com.intellij.lang.javascript.psi.JSExpectedTypeKind.EXPECTED
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSFunctionItem
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeUtils.applyGenericArguments
import com.intellij.lang.javascript.psi.JSTypeUtils.areArgumentsAssignable
import com.intellij.lang.javascript.psi.JSTypeUtils.getNewOrReturnType
import com.intellij.lang.javascript.psi.JSTypeUtils.getParameterTypeDecorators
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.resolve.JSEvaluationLogger.getInstance
import com.intellij.lang.javascript.psi.resolve.JSEvaluationLogger.toPresentable
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator.DEFAULT_CONTEXT
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator.getEvaluator
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink.JSResolveResultForSymbolProcessor
import com.intellij.lang.javascript.psi.types.JSAnyType.get
import com.intellij.lang.javascript.psi.types.JSCodeBasedType
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType.getArgumentTypeFactory
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService.createProcessingContextWithCallEnvironment
import com.intellij.lang.javascript.psi.types.JSUnionType
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator.applyTypeScriptGenericArguments
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator.getExplicitTypeOrAnyIfTypeScript
import com.intellij.psi.PsiElement
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.ResolveResult
import com.intellij.util.ProcessingContext
import com.intellij.util.containers.ContainerUtil
import java.util.Collections
import java.util.Comparator
import java.util.IdentityHashMap
import one.util.streamex.MoreCollectors.least
import one.util.streamex.StreamEx.of

// Orders by the path of the source element's file, missing elements and files last.
private val FunctionTypeWithKindComparator: Comparator<JSTypeSignatureChooser.FunctionTypeWithKind> =
  Comparator.comparing({it.jsFunction.sourceElement},
                       Comparator.nullsLast<PsiElement>(
                         Comparator
                           .comparing<PsiElement, VirtualFile?>({it.containingFile?.virtualFile}, Comparator.nullsLast<VirtualFile>(
                             Comparator.comparing<VirtualFile, String>({it.path})
                           ))))

/**
 * The call item is the only state an instance holds, so one instance can answer several overload
 * questions for the same call.
 */
class JSTypeSignatureChooser {
 
  // Every property below is derived from this on each read; for example, argumentProviders asks
  // the call item for its argument types again every time it is accessed.
  private val callItem: JSCallItem

  // Null when the call item is not a JSCallLikeExpression, as with a JSDummyCallItem.
  private val methodExpression: JSExpression?
    get() {
      val expression = callItem as? JSCallLikeExpression
      return expression?.methodExpression
    }
  private val context: PsiElement?
    get() = callItem.psiContext
  private val argumentProviders: List<JSType>
    get() {
      // For a JSDummyCallItem the factory is ignored and the list given at construction comes back
      // unchanged.
      val argumentTypes = callItem.getArgumentTypes(getArgumentTypeFactory(true))
      return argumentTypes
    }
  private val qualifierType: JSType?
    get() = callItem.qualifierType
  // The type arguments written explicitly at the call, e.g. one for f<string>(x); the array is
  // empty when none are given.
  private val callTypeArguments: Array<JSTypeDeclaration>
    get() {
      val typeArguments = callItem.typeArguments
      return typeArguments
    }

  constructor(callItem: JSCallItem) {
    this.callItem = callItem
  }
  
  // Wraps raw call data in a JSDummyCallItem so that every other method works the same as for a
  // real call.
  constructor(context: PsiElement,
              argumentProviders: List<JSType>,
              qualifierType: JSType?,
              callTypeArguments: Array<JSTypeDeclaration>) {
    this.callItem = JSDummyCallItem(context, argumentProviders, qualifierType, callTypeArguments)
  }

  // Returns every function that survives the priority filter for this strictness, without
  // narrowing to one. Entries whose function type has no source function item are dropped.
  fun chooseOverloadFunctions(functions: Collection<JSFunctionItem>,
                              strictness: OverloadStrictness): kotlin.collections.List<JSFunctionItem> {
    val overloads = resolveOverloadsWithParametersCheck(mapFunctionToTypes(functions), strictness)
    return overloads.mapNotNull { asFunctionItem(it) }
  }

  // With assignableOnly, strictness is FULL and the result is null unless the top candidate is
  // assignable. Without it, strictness is UNIQUE and the first candidate is returned even when it
  // is not assignable.
  fun chooseOverloadFunction(functions: Collection<JSFunctionItem>,
                             assignableOnly: kotlin.Boolean): JSFunctionItem? {
    val overloads = chooseOverload(mapFunctionToTypes(functions), if (assignableOnly) FULL else UNIQUE)
    val candidate = overloads.firstOrNull() ?: return null

    return if (assignableOnly && !candidate.overloadType.isAssignable()) null
    else asFunctionItem(candidate)
  }

  fun argumentsCount(): Int {
    return argumentProviders.size
  }

  // When applyGenerics is true, the call's generic arguments are applied to each chosen type;
  // otherwise the chosen function types are returned as they are.
  fun resolveOverloadsWithApplying(types: Collection<JSType>,
                                   applyGenerics: kotlin.Boolean): kotlin.collections.List<JSType> {
    val overloads = chooseOverload(types, UNIQUE)
    return overloads.map { mapToFunctionType(applyGenerics, it) }
  }

  // Takes only the first choice, and gives null when there is none. If the choice has a source
  // function item, the generics of its new-or-return type are evaluated against this call;
  // otherwise the return type is read from the function type after generics are applied.
  fun resolveOverloadsReturnTypeWithApplying(types: Collection<JSType>): JSType? {
    val functionTypeWithKind = chooseOverload(types, UNIQUE).firstOrNull() ?: return null
    val jsFunctionType = functionTypeWithKind.jsFunction
    val functionItem = asFunctionItem(functionTypeWithKind)
    return if (functionItem != null) {
      val newOrReturnType = getNewOrReturnType(jsFunctionType)
      getEvaluator(context)
        .evaluateGenerics(newOrReturnType, callItem, functionItem, DEFAULT_CONTEXT)
    }
    else {
      getNewOrReturnType(mapToFunctionType(true, functionTypeWithKind))
    }
  }

  // All survivors share one priority, so the first entry's priority decides for all of them. An
  // empty list is returned as is. Under NO_INFERRED_RETURN_TYPE_CHECK, survivors at
  // ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK are all kept. Otherwise assignable survivors are narrowed
  // to a single entry by the tie-break, and non-assignable ones are all returned.
  fun chooseOverload(types: Collection<JSType>,
                     strictness: OverloadStrictness): kotlin.collections.List<FunctionTypeWithKind> {
    // The finally block closes this logging task even when the check throws; results is still null
    // if that happens before it is assigned.
    getInstance().startTask { "chooseOverload of ${toPresentable(types)}, callItem = $callItem" }
    var results: kotlin.collections.List<FunctionTypeWithKind>? = null
    try {
      results = resolveOverloadsWithParametersCheck(types, strictness)
      results = if (results.isEmpty()) results
      else if (strictness == NO_INFERRED_RETURN_TYPE_CHECK
               && results[0].overloadType == ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK) results
      else if (results[0].overloadType.isAssignable()) listOf(chooseOverload(results))
      else results
      return results
    }
    finally {
      getInstance().finishTask { ". Results = ${toPresentable(results)}" }
    }
  }

  // Runs count checks first, then assignability passes, keeping only the entries tied at the best
  // priority after each stage.
  private fun resolveOverloadsWithParametersCheck(types: Collection<JSType>,
                                                  strictness: OverloadStrictness): kotlin.collections.List<FunctionTypeWithKind> {
    val candidates = toFunctionTypeWithKind(types)
    // A single candidate under non-full strictness is returned unchecked, still at priority
    // UNKNOWN.
    if (!strictness.isFull() && candidates.size == 1) return candidates

    val checkedSimple = ArrayList<FunctionTypeWithKind>()
    // A candidate is kept only if its priority ranks at or before the best one so far in enum
    // order, starting from UNKNOWN.
    var bestMatch = UNKNOWN

    val argumentsLength = argumentProviders.size
    val typeArgumentsLength = callTypeArguments.size
    candidates.forEach {
      // The count check gives INCORRECT_PARAMETERS_LENGTH, INCORRECT_GENERICS_LENGTH or
      // ASSIGNABLE_WITHOUT_PARAMETER_CHECK.
      val preCheck = preConditionCheck(it, argumentsLength, typeArgumentsLength)
      bestMatch = checkBestMatch(it, preCheck, checkedSimple, bestMatch)
    }

    // Type checks run only under full strictness, or when more than one candidate passed the count
    // check at ASSIGNABLE_WITHOUT_PARAMETER_CHECK; NO_RESOLVE always stops here. For example,
    // UNIQUE with two count-compatible overloads goes on, while UNIQUE with one returns it.
    if (strictness == NO_RESOLVE ||
        !(strictness.isFull() || checkedSimple.size > 1 && bestMatch == ASSIGNABLE_WITHOUT_PARAMETER_CHECK)) return checkedSimple

    // A single processing context, built from the call's PSI context, is shared by every
    // assignability check below.
    val processingContext = createProcessingContextWithCallEnvironment(callItem.psiContext)
    val checkedWithoutReturnType = ArrayList<FunctionTypeWithKind>()
    // Contextually typed function arguments are checked first without their inferred return types
    if (checkedSimple.size > 0 && hasContextualFunctionArguments(argumentProviders)) {
      // The loose pass starts from the count-check best, so a candidate whose check ranks after
      // that priority is dropped. If every candidate is dropped, the list stays empty.
      bestMatch = checkOverloads(checkedSimple, checkedWithoutReturnType, processingContext, bestMatch, true)
      // The second pass runs only when the loose pass reached
      // ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK, strictness is not NO_INFERRED_RETURN_TYPE_CHECK, and
      // either strictness is full or more than one candidate is left. In every other case the
      // loose-pass survivors are the answer.
      if ((bestMatch != ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK || checkedWithoutReturnType.size == 1 && !strictness.isFull()) ||
          strictness == NO_INFERRED_RETURN_TYPE_CHECK) {
        return checkedWithoutReturnType
      }
    }
    else {
      // Without contextually typed function arguments, every count-passing candidate goes straight
      // to the full check.
      checkedWithoutReturnType.addAll(checkedSimple)
    }

    val result = ArrayList<FunctionTypeWithKind>()
    // This pass starts from UNKNOWN, so the candidates that share the best priority reached here
    // are kept.
    checkOverloads(checkedWithoutReturnType, result, processingContext, UNKNOWN, false)
    return result
  }

  // Fills result through checkBestMatch, which can clear it when a better priority appears, and
  // returns the best priority reached. Each candidate's check is wrapped in a logging task that
  // records its priority.
  private fun checkOverloads(candidates: kotlin.collections.List<FunctionTypeWithKind>,
                             result: MutableList<FunctionTypeWithKind>,
                             processingContext: ProcessingContext,
                             startBestMatch: OverloadPriority,
                             skipReturnType: kotlin.Boolean): OverloadPriority {
    var bestMatch = startBestMatch
    candidates.forEach { functionTypeWithKind ->
      getInstance().startTask { "Check overload return ${toPresentable(functionTypeWithKind)} from ${functionTypeWithKind.jsFunction.source.scope}" }
      var overloadPriority: OverloadPriority? = null
      try {
        val priority = checkOverload(functionTypeWithKind, argumentProviders, callTypeArguments, processingContext, skipReturnType)
        overloadPriority = priority
        bestMatch = checkBestMatch(functionTypeWithKind, priority, result, bestMatch)
      }
      finally {
        getInstance().finishTask { "; overloadPriority = $overloadPriority" }
      }
    }
    return bestMatch
  }

  // True if any argument is a function expression whose substituted type is a function with at
  // least one parameter and that has contextual overloads. For example, x => x.length can qualify,
  // but () => 1 never does.
  private fun hasContextualFunctionArguments(argumentProviders: List<JSType>): kotlin.Boolean {
    return argumentProviders.any { arg: JSType ->
      arg is JSPsiBasedTypeOfType && arg.element is JSFunctionExpression
      && isFunctionWithInferredType(arg, arg.substituteOrNull())
    }
  }

  // Example: parameters (a, b?) give min 1 and max 2, so a call with three arguments gets
  // INCORRECT_PARAMETERS_LENGTH. For <T, U = X>, max is 2 and min is 1, so f<A, B, C> gets
  // INCORRECT_GENERICS_LENGTH, f<A> passes, and a call with no type arguments always passes this
  // check.
  private fun preConditionCheck(jsFunction: FunctionTypeWithKind,
                                argumentsLength: kotlin.Int,
                                callTypeArgumentsLength: kotlin.Int): OverloadPriority {
    val parameters = jsFunction.jsFunction.parameters
    val min = getMinArgumentCount(parameters)
    val max = getMaxArgumentCount(parameters)
    if (!(min <= argumentsLength && argumentsLength <= max)) return INCORRECT_PARAMETERS_LENGTH

    return if (callTypeArgumentsLength <= jsFunction.maxTypeParameters &&
               (callTypeArgumentsLength <= 0 || callTypeArgumentsLength >= jsFunction.minTypeParameters)) ASSIGNABLE_WITHOUT_PARAMETER_CHECK
    else INCORRECT_GENERICS_LENGTH
  }

  // Called only with a non-empty list. Overloads are scanned in list order, and only when none has
  // a string literal parameter does the comparator above decide.
  private fun chooseOverload(overloads: kotlin.collections.List<FunctionTypeWithKind>): FunctionTypeWithKind {
    // An overload with a string literal parameter type wins over the others
    for (overload in overloads) {
      for (parameter in overload.jsFunction.parameters) {
        if (parameter.simpleType is JSStringLiteralTypeImpl) {
          return overload
        }
      }
    }
    // least(comparator, 1) collects a list holding only the smallest element, and index 0 takes
    // it.
    return of(overloads).collect(least(FunctionTypeWithKindComparator, 1))[0]
  }

  private fun mapToFunctionType(applyGenerics: kotlin.Boolean, functionWithKind: FunctionTypeWithKind): JSType {
    if (applyGenerics) {
      // Binds the call's generic arguments to the type, using the source function item when there
      // is one.
      return applyTypeScriptGenericArguments(functionWithKind.jsFunction, callItem, asFunctionItem(functionWithKind))
    }
    return functionWithKind.jsFunction
  }

  // Uses FULL strictness, so every candidate is type checked.
  fun chooseOverload(results: Array<ResolveResult>): Array<ResolveResult> {
    return chooseOverload(results, FULL)
  }

  // Each ResolveResult is wrapped for the list-based overload below and unwrapped afterwards.
  // Results marked as mismatched come back as new JSResolveResult objects.
  fun chooseOverload(results: Array<ResolveResult>, strictness: OverloadStrictness): Array<ResolveResult> {
    val list = ContainerUtil.map2List(results) { it: ResolveResult? -> JSResolveResultForSymbolProcessor(it) }
    return chooseOverload(list, strictness).map { it.resolveResult }.toTypedArray()
  }

  fun chooseOverload(results: List<JSResolveResultForSymbolProcessor>,
                     alwaysCheckArguments: kotlin.Boolean): List<JSResolveResultForSymbolProcessor> {
    return chooseOverload(results, if (alwaysCheckArguments) FULL else UNIQUE)
  }

  // Keeps classes and constructor functions in their original order. An implicit overloaded alias
  // is judged by its backing element.
  private fun resolveConstructors(list: List<JSResolveResultForSymbolProcessor>): List<JSResolveResultForSymbolProcessor> {
    val constructors = ArrayList<JSResolveResultForSymbolProcessor>()
    list.forEach { resultForSymbolProcessor ->
      val result = resultForSymbolProcessor.resolveResult
      var element = result.element
      if (element is TypeScriptImplicitOverloadedAliasElement) {
        element = element.backingElement
      }
      if (element is JSClass<*> || (element is JSFunction && element.isConstructor())) {
        constructors.add(resultForSymbolProcessor)
      }
    }
    return constructors
  }

  fun chooseOverload(results: List<JSResolveResultForSymbolProcessor>,
                     strictness: OverloadStrictness): List<JSResolveResultForSymbolProcessor> {

    // With zero or one result there is nothing to choose, so the input list itself is returned.
    if (results.size <= 1) return results

    // In a new expression, a single class or constructor among the results wins with no overload
    // checks.
    if (callItem.isNewExpression()) {
      val constructors = resolveConstructors(results)
      if (constructors.size == 1) {
        return constructors
      }
    }

    // keys holds the function types in result order; results that are not functions give no key.
    val (keys, functions) = mapToFunctionTypes(results)
    // A lone function result is returned alone, dropping any non-function results next to it.
    if (functions.size == 1) return functions.values.toList()

    if (functions.size > 1) {
      val overloads = chooseOverload(keys, strictness)
      if (overloads.isNotEmpty()) {
        // Non-assignable overloads are marked with an argument types mismatch error
        return overloads.map { el: FunctionTypeWithKind ->
          val resultForSymbolProcessor = functions.getValue(el.jsFunction)
          val result = resultForSymbolProcessor.resolveResult
          // Only JSResolveResult entries are relabeled; they keep their element and ES6 import and
          // gain the mismatch key. Other wrappers pass through unchanged.
          return@map if (result is JSResolveResult && !el.overloadType.isAssignable()) {
            JSResolveResultForSymbolProcessor(JSResolveResult(result.element, result.getES6Import(), "javascript.argument.types.mismatch"))
          }
          else resultForSymbolProcessor
        }
      }
    }

    // Reached when there are no functions or the overload choice was empty. Collections.sort
    // reorders the caller's list in place, so that list must be mutable.
    Collections.sort(results, TypeScriptSignatureChooser.FUNCTIONS_FIRST_RESOLVE_RESULT)
    return if (functions.isNotEmpty()) {
      return listOf(results.first())
    }
    else chooseNonFunctionalOverload(results)
  }
  
  // The list holds at least two results here; all of them are kept when every element is a
  // TypeScriptVariable, otherwise only the first.
  private fun chooseNonFunctionalOverload(results: List<JSResolveResultForSymbolProcessor>): List<JSResolveResultForSymbolProcessor> {
    val elements = results.map { it.resolveResult.element }
    if (elements.all { it is TypeScriptVariable }) return results
    return listOf(results.first())
  }

  // Non-function elements are skipped. An implicit overloaded alias is replaced by its backing
  // element before the check.
  private fun mapToFunctionTypes(results: List<JSResolveResultForSymbolProcessor>): Pair<List<JSType>, Map<JSType, JSResolveResultForSymbolProcessor>> {
    val functions = IdentityHashMap<JSType, JSResolveResultForSymbolProcessor>()
    val types = ArrayList<JSType>()
    results.forEach { resultForSymbolProcessor ->
      val result = resultForSymbolProcessor.resolveResult
      var element = result.element
      if (element is TypeScriptImplicitOverloadedAliasElement) {
        element = element.backingElement
      }
      if (element is JSFunction) {
        var functionType: JSType = TypeScriptTypeParser.buildFunctionType(element)
        if (result is JSResolveResult) {
          val substitutor = result.typeSubstitutor
          // The resolve result's substitutor is applied to the built type; a null from
          // applyGenericArguments would throw here.
          functionType = applyGenericArguments(functionType, substitutor)!!
        }
        functions[functionType] = resultForSymbolProcessor
        types.add(functionType)
      }
    }
    return Pair(types, functions)
  }

  // Example with P1 ranking before P2: if the list holds entries at P2 and a P1 candidate arrives,
  // the list is reset to that candidate alone and P1 is returned. Another P1 is appended, and a P2
  // arrives too late to be kept. Stored entries are copies that carry their own priority.
  private fun checkBestMatch(jsFunction: FunctionTypeWithKind,
                             currentPriority: OverloadPriority,
                             preFiltered: MutableList<FunctionTypeWithKind>,
                             oldBestMatch: OverloadPriority): OverloadPriority {
    if (oldBestMatch.compareTo(currentPriority) > 0) {
      preFiltered.clear()
      preFiltered.add(jsFunction.copyWithPriority(currentPriority))
      return currentPriority
    }
    else if (currentPriority == oldBestMatch) {
      preFiltered.add(jsFunction.copyWithPriority(currentPriority))
    }
    return oldBestMatch
  }

  // Checks run in order: arguments against parameters, this type against qualifier, then generic
  // compatibility for TypeScript functions. The first failure returns a not-assignable priority
  // chosen by argument count.
  private fun checkOverload(type: FunctionTypeWithKind,
                            argumentProviders: List<JSType>,
                            callTypeArguments: Array<JSTypeDeclaration>,
                            processingContext: ProcessingContext,
                            skipReturnType: kotlin.Boolean): OverloadPriority {
    val typeScript = type.jsFunction.isTypeScript()
    val argumentsLength = argumentProviders.size
    val jsFunctionType = type.jsFunction
    val parameters = jsFunctionType.parameters
    // Each argument is mapped against this candidate, so the same argument can get a different
    // type for each overload.
    val actualArguments = argumentProviders.map { mapContextualType(it, type.jsFunction, skipReturnType) }
    val decorators = getParameterTypeDecorators(actualArguments)

    if (!areArgumentsAssignable(parameters, decorators, processingContext, false, false, typeScript)) {
      return notAssignableWithParameterLength(argumentsLength, parameters)
    }
    // The this-type check runs only when the function declares a this type and the call has a
    // qualifier.
    val thisType = jsFunctionType.thisType
    val qualifier = qualifierType
    if (thisType != null && qualifier != null) {
      if (!thisType.isDirectlyAssignableType(qualifier, processingContext)) {
        return notAssignableWithParameterLength(argumentsLength, parameters)
      }
    }
    val actualSource = asFunctionItem(type)
    if (actualSource is TypeScriptFunction) {
      val types = parameters.map { obj: JSParameterTypeDecorator -> obj.simpleType }
      if (TypeScriptGenericTypesEvaluator.getInstance().hasGenericsCompatibilityErrors(types, actualArguments, actualSource)) {
        return notAssignableWithParameterLength(argumentsLength, parameters)
      }
    }
    if (skipReturnType) {
      return ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK
    }
    // Example: for <T, U = X>, f<A> gives ASSIGNABLE because 1 differs from 2, while f<A, B> and a
    // call with no type arguments give ASSIGNABLE_EXACT.
    return if (callTypeArguments.isNotEmpty() && type.maxTypeParameters != callTypeArguments.size)
      ASSIGNABLE
    else
      ASSIGNABLE_EXACT
  }

  private fun isFunctionWithInferredType(arg: JSPsiBasedTypeOfType, evaluate: JSType?): kotlin.Boolean {
    if (!arg.isWithContextualOverloads() || evaluate !is JSFunctionType) return false

    val parameters = evaluate.parameters
    return parameters.isNotEmpty()
  }

  // Only PSI-based argument types are replaced by their substituted form; any other type passes
  // through as given. The result is then mapped contextually for the candidate's source function
  // item and passed through getExplicitTypeOrAnyIfTypeScript.
  private fun mapContextualType(jsType: JSType, jsFunctionType: JSFunctionType, skipReturnType: kotlin.Boolean): JSType {
    var toProcess: JSType? = jsType
    if (jsType is JSPsiBasedTypeOfType) {
      var evaluate = jsType.substituteOrNull()
      if (skipReturnType && evaluate is JSFunctionType && isFunctionWithInferredType(jsType, evaluate)) {
        val returnType = evaluate.returnType
        // An inferred return type is replaced with any
        if (isInferredReturnType(returnType)) {
          evaluate = evaluate.copyWithReturnType(get(evaluate.source)) as JSType
        }
      }
      toProcess = evaluate
    }
    return getExplicitTypeOrAnyIfTypeScript(context,
                                            mapContextualTypeForOverload(toProcess, jsFunctionType.sourceFunctionItem, callItem, EXPECTED))
  }

  // True for a code-based type, or for a union that holds one at any depth, e.g. a union of string
  // and a code-based type.
  private fun isInferredReturnType(returnType: JSType?): kotlin.Boolean {
    if (returnType is JSCodeBasedType) return true

    if (returnType is JSUnionType) {
      val types = returnType.types
      if (types.any { isInferredReturnType(it) }) return true
    }
    return false
  }

  // Example: two arguments against two parameters give NOT_ASSIGNABLE_SAME_PARAMETERS_LENGTH,
  // while one argument against two parameters gives NOT_ASSIGNABLE_PARAMETERS.
  private fun notAssignableWithParameterLength(argumentsLength: kotlin.Int,
                                               parameters: kotlin.collections.List<JSParameterTypeDecorator>): OverloadPriority {
    return if (argumentsLength == parameters.size) OverloadPriority.NOT_ASSIGNABLE_SAME_PARAMETERS_LENGTH
    else OverloadPriority.NOT_ASSIGNABLE_PARAMETERS
  }

  // Types for which FunctionTypeFilter gives null are dropped. Every entry starts at priority
  // UNKNOWN with no generic evaluation function.
  private fun toFunctionTypeWithKind(types: Collection<JSType>): List<FunctionTypeWithKind> {
    return types
      .asSequence()
      .mapNotNull { FunctionTypeFilter(it) }
      .map { FunctionTypeWithKind(it, maxTypeParametersLength(it), minTypeParametersLength(it), UNKNOWN, null) }
      .toList()
  }

  // Counts every generic declaration of a TypeScript function type; any other function type counts
  // as 0.
  private fun maxTypeParametersLength(it: JSFunctionType) =
    if (it is TypeScriptJSFunctionTypeImpl) it.genericDeclarations.size else 0

  // Example: <A, B = string, C = number> gives 1, and <A, B> gives 2.
  private fun minTypeParametersLength(jsFunction: JSFunctionType): Int {
    if (jsFunction is TypeScriptJSFunctionTypeImpl) {
      val genericDeclarations = jsFunction.genericDeclarations
      // Type parameters starting from the first one with a default type are optional
      for ((index, genericDeclaration) in genericDeclarations.withIndex()) {
        if (genericDeclaration.defaultType != null) return index
      }

      return jsFunction.genericDeclarations.size
    }
    return 0
  }

  private fun mapFunctionToTypes(functions: Collection<JSFunctionItem>): List<JSFunctionType> {
    return ContainerUtil.map(functions) { el -> TypeScriptTypeParser.buildFunctionType(el) }
  }

  // Null when the entry is null or its function type has no source function item.
  private fun asFunctionItem(kind: FunctionTypeWithKind?): JSFunctionItem? {
    return kind?.jsFunction?.sourceFunctionItem
  }

  // Immutable: a priority change makes a copy through copyWithPriority, which carries the other
  // fields over unchanged.
  class FunctionTypeWithKind(
    val jsFunction: JSFunctionType,
    val maxTypeParameters: Int,
    val minTypeParameters: Int,
    val overloadType: OverloadPriority,
    private val genericEvaluationFunction: JSGenericTypeEvaluationFunction?
  ) {

    fun copyWithPriority(newOverloadType: OverloadPriority): FunctionTypeWithKind {
      return FunctionTypeWithKind(jsFunction, maxTypeParameters, minTypeParameters, newOverloadType,
                                  genericEvaluationFunction)
    }

    override fun toString(): String {
      return jsFunction.toString()
    }
  }

  // Returns exactly the values it was built with, and ignores the type factory passed to
  // getArgumentTypes.
  private class JSDummyCallItem(private val psiContext: PsiElement?,
                                private val argumentProviders: List<JSType>,
                                private val qualifierType: JSType?,
                                private val callTypeArguments: Array<JSTypeDeclaration>) : JSCallItem {
    override fun getPsiContext(): PsiElement? {
      return psiContext
    }

    override fun getArgumentTypes(argumentTypeFactory: JSExpressionTypeFactory): List<JSType> {
      return argumentProviders
    }

    override fun getQualifierType(): JSType? {
      return qualifierType
    }

    override fun getTypeArguments(): Array<JSTypeDeclaration> {
      return callTypeArguments
    }
  }
}
