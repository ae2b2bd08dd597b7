/*
 * Resolves TypeScript reference expressions to their targets, trying several strategies in a fixed
 * order. The cached resolve entry point first handles disabled resolution, private names, type
 * predicates and poly-symbol references in embedded content. For call-like expressions it narrows
 * overloads, either through the service-backed resolved signature or through a signature chooser.
 * Otherwise qualified references try service types, qualifier type evaluation, reference
 * providers, the service facade and then indices. Unqualified references walk local declarations,
 * by exported scopes in strict type contexts, and then global declarations. Companion helpers
 * climb to exported scopes and map primitive names to wrapper names.
 */
package com.intellij.lang.javascript.ecmascript6

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil.isEmbeddedModule
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider.withTypeEvaluationLocation
import com.intellij.lang.javascript.psi.JSCommonTypeNames.PRIMITIVE_TYPE_TO_WRAPPER_MAP
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSExecutionScope
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSStatement
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.psi.resolve.JSResolveResult.tooManyCandidatesResult
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil.evaluateQualifierType
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil.getExpressionJSType
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil.getTopReferenceParent
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil.isExprInStrictTypeContext
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil.isExprInTypeContext
import com.intellij.lang.javascript.psi.resolve.JSServicePoweredTypeEngineEvaluator
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.typescript.TypeScriptResolveHelper.processGlobalThings
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.ResolveResult
import com.intellij.psi.ResolveState
import com.intellij.psi.impl.source.resolve.ResolveCache
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import com.intellij.psi.util.PsiTreeUtil.getParentOfType
import org.jetbrains.annotations.ApiStatus

/**
 * Serves as the poly-variant resolver the resolve cache calls with the expression;
 * myReferencedName, myQualifier, myRef and myParent come from the inherited resolver.
 */
open class TypeScriptReferenceExpressionResolver(expression: JSReferenceExpressionImpl, ignorePerformanceLimits: Boolean)
  : JSReferenceExpressionResolver(expression, ignorePerformanceLimits), ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> {
  @ApiStatus.Internal
  interface PsiReferenceFromPolySymbolContributor : PsiPolyVariantReference

  /**
   * Each early return ends resolution, so the order of these checks decides which strategy wins; a
   * null name or the registry flag yields an empty array.
   */
  override fun resolve(expression: JSReferenceExpressionImpl, incompleteCode: Boolean): Array<ResolveResult> {
    if (myReferencedName == null || Registry.`is`("typescript.disable.ide.resolve")) return ResolveResult.EMPTY_ARRAY
    if (myPrivateNameResolve) return resolvePrivateNameReference()
    // The topmost reference parent is kept: a type predicate resolves to its parameter match name,
    // and a module is appended after ordinary results.
    var ctx: PsiElement? = getTopReferenceParent(myParent)

    if (ctx is TypeScriptTypePredicate) {
      return arrayOf(JSResolveResult(ctx.parameterMatchName))
    }
    // Only unqualified references inside embedded content consult poly-symbol contributors; a null
    // answer falls through to normal resolution.
    if (expression.getQualifier() == null && getParentOfType(expression, JSEmbeddedContent::class.java) != null) {
      val results = resolveFromPolySymbols()
      if (results != null) return results
    }
    // Overload narrowing is skipped for incomplete code; for call-like expressions every candidate
    // is fetched first through multiResolve(true).
    if (!incompleteCode) {
      val callItem = TypeScriptSignatureChooser.getCallLikeExpression(expression)
      if (callItem != null) {
        val results = expression.multiResolve(true)
        // A super qualifier that fails the validity check gets the candidates back unfiltered.
        if (myQualifier is JSSuperExpression && !TypeScriptUtil.isValidSuperQualifier(myQualifier)) {
          return results
        }
        // Zero or one candidate leaves nothing to choose between.
        if (results.size <= 1) return results
        // The service signature is used only when no candidate is an implicit overloaded alias; it
        // is paired with the import or export shared by every candidate, if there is one.
        if (!results.any { it.element is TypeScriptImplicitOverloadedAliasElement }) {
          val e = JSServicePoweredTypeEngineEvaluator.getInstance().getResolvedSignature(callItem)
          if (e != null) {
            val element = getCommonUsedImportOrExport(results)
            return arrayOf(JSResolveResult(e, element, null))
          }
        }

        // Otherwise the chooser keeps an overload only under unique strictness.
        return JSTypeSignatureChooser(callItem).chooseOverload(results, OverloadStrictness.UNIQUE)
      }
    }

    val resolveResults = doResolveReference(incompleteCode)
    // For example, two resolved declarations inside a module context give three results, with the
    // module last.
    if (ctx is TypeScriptModule) {
      val afterArray = resolveResults + JSResolveResult(ctx)
      return afterArray
    }
    // When the inherited dummy check accepts the results, the reference itself becomes the only
    // result.
    if (isDummyResolve(resolveResults)) {
      return arrayOf<ResolveResult>(JSResolveResult(myRef))
    }
    return resolveResults
  }

  /**
   * A valid super qualifier counts as unqualified here and takes the local declaration path.
   */
  private fun doResolveReference(incompleteCode: Boolean):Array<ResolveResult> {
    val name = checkNotNull(myReferencedName)
    return if (myQualifier != null && !(myQualifier is JSSuperExpression && TypeScriptUtil.isValidSuperQualifier(myQualifier))) {
      val localProcessor = createTypeScriptResolveProcessor(name, myRef, incompleteCode)
      // A qualifier type from the service wins outright and bypasses every later step.
      val qualifierType = JSServicePoweredTypeEngineEvaluator.getInstance().getTSTypeFromService(myQualifier)
      if (qualifierType != null) return resolveFromQualifierTSType(qualifierType, name)

      // Qualifier types are evaluated with myRef as the type evaluation location, feeding the
      // processor.
      withTypeEvaluationLocation(myRef) {
        evaluateQualifierType(myQualifier, myRef, localProcessor)
      }
      // A non-null value means the processor finished resolution during qualifier evaluation.
      val results = localProcessor.resultsIfResolveCompleted
      if (results != null) return results
      val results1 = resolveFromProviders()
      if (results1 != null) return results1

      // The service facade is tried only after providers give nothing.
      val result = TypeScriptServiceResolveFacade.resolve(myRef, name, incompleteCode)
      if (result != null) {
        return result
      }
      // The index lookup is the last resort, reusing the processor's sink; its output is filtered
      // by postProcessIndexResults.
      val isInType = isExprInTypeContext(myRef)
      val resultSink = localProcessor.resultSink as ResolveResultSink?
      val results2 = resolveFromIndices(resultSink, false, isInType, null)!!
      postProcessIndexResults(results2)
    }
    else {
      doResolveLocalReference(incompleteCode)
    }
  }

  /**
   * Hierarchy processing is enabled so inherited members count; strict type contexts walk exported
   * scopes, others do one ordinary pass with no stop element.
   */
  private fun doResolveLocalReference(incompleteCode: Boolean): Array<ResolveResult> {
    val localProcessor = createTypeScriptResolveProcessor(myReferencedName!!, myRef, incompleteCode)
    localProcessor.setToProcessHierarchy(true)
    val strictTypeContext = localProcessor.isStrictTypeContext
    if (strictTypeContext) {
      processLocalDeclarationsByExportScopes(localProcessor, myRef)
    }
    else {
      processLocalDeclarations(localProcessor, myRef, false, null)
    }
    val jsResolveResults = localProcessor.resultsAsResolveResults

    val resultSink = localProcessor.resultSink as ResolveResultSink
    // A complete result returns early, before any global lookup.
    if (resultSink.completeResult != null) return jsResolveResults

    // Globals are added only with no qualifier at all, not with a valid super qualifier; results
    // are then read again so they include them.
    if (myQualifier == null) {
      processGlobalThings(localProcessor, ResolveState.initial(), myRef)
    }
    return localProcessor.resultsAsResolveResults
  }

  /**
   * Subclasses may override this filter. For example, three index candidates give a
   * too-many-candidates result unless performance limits are ignored, in which case all three are
   * returned.
   */
  protected open fun postProcessIndexResults(results: Array<ResolveResult>): Array<ResolveResult> {
    return if (results.size > 1 && !myIgnorePerformanceLimits) {
      tooManyCandidatesResult()
    }
    else {
      results
    }
  }

  /**
   * Walks outward from the reference. Non-exported scopes are processed up to the next exported
   * scope or context, while exported scopes process their own declarations; the walk ends at a
   * code fragment, a complete result or a declaration processor returning false.
   */
  private fun processLocalDeclarationsByExportScopes(localProcessor: TypeScriptResolveProcessor<ResolveResultSink>, startElement: JSElement) {
    var exportedScopeOrContext: PsiElement? = startElement
    while (exportedScopeOrContext != null) {
      if (exportedScopeOrContext is JSExpressionCodeFragment || !isExportedScope(exportedScopeOrContext)) {
        val context = exportedScopeOrContext
        exportedScopeOrContext = getExportedScopeOrContext(exportedScopeOrContext)

        // a code fragment ends the walk up
        val stopAt = if (exportedScopeOrContext !is JSExpressionCodeFragment) exportedScopeOrContext else null
        exportedScopeOrContext = stopAt
        // Declarations are processed from the current element only as far as stopAt, so the next
        // loop pass handles the enclosing exported scope itself.
        processLocalDeclarations(localProcessor, context, true, stopAt)

        val resultSink = localProcessor.resultSink as ResolveResultSink
        if (resultSink.completeResult != null) {
          break
        }
        // The next element has already been set above, so the shared advance at the loop end is
        // skipped.
        continue
      }
      else if (!exportedScopeOrContext.processDeclarations(localProcessor, ResolveState.initial(), exportedScopeOrContext, myRef)) {
        break
      }

      exportedScopeOrContext = getExportedScopeOrContext(exportedScopeOrContext)
    }
  }

  private fun processLocalDeclarations(localProcessor: TypeScriptResolveProcessor<ResolveResultSink>, context: PsiElement, strictTypeContext: Boolean, stopAt: PsiElement?) {
    // Forwards the qualifier and the strict-type flag; a null stopAt leaves the walk unbounded.
    JSReferenceExpressionImpl.doProcessLocalDeclarations(context, myQualifier, localProcessor, false, false, strictTypeContext, stopAt)
  }

  override fun adjustReferencedName(ref: JSReferenceExpression):String? {
    return adjustPrimitiveTypes(ref)
  }

  /**
   * Partial results are allowed and definitions are kept as candidates; returning true lets
   * processing go on.
   */
  override fun prepareProcessor(processor: WalkUpResolveProcessor): Boolean {
    processor.allowPartialResults()
    processor.setSkipDefinitions(false)
    return true
  }

  /**
   * The parent counts as a definition site unless there is no qualifier, or the qualifier is a
   * reference whose known non-any type has a strict source.
   */
  override fun getResultsForDefinition(): Array<ResolveResult> {
    if (myQualifier == null) return ResolveResult.EMPTY_ARRAY
    if (myQualifier is JSReferenceExpression) {
      val type: JSType? = getExpressionJSType(myQualifier)

      if (type != null && type !is JSAnyType) {
        val source = type.getSource()
        if (source.isStrict) {
          return ResolveResult.EMPTY_ARRAY;
        }
      }
    }
    return arrayOf(JSResolveResult(myParent))
  }

  /**
   * Returns the first non-empty answer from poly-symbol contributor references, or null when none
   * is found.
   */
  protected fun resolveFromPolySymbols(): Array<ResolveResult>? {
    val refs = ReferenceProvidersRegistry.getReferencesFromProviders(myRef)
    for (ref in refs) {
      if (ref !is PsiReferenceFromPolySymbolContributor) continue
      val results = ref.multiResolve(false)
      if (results.size > 0) return results
    }
    return null
  }

  companion object {
    @JvmStatic
    fun adjustPrimitiveTypes(ref: JSReferenceExpression): String? {
      val referencedName = ref.referenceName
      if (isExprInStrictTypeContext(ref) && ref.qualifier == null) {
        val primitiveType = PRIMITIVE_TYPE_TO_WRAPPER_MAP[referencedName]
        return primitiveType ?: referencedName
      }
      return referencedName
    }

    /**
     * The first result's import or export is kept only if every result has the identical element.
     * With differing elements, empty input or a null first element, null is returned.
     */
    private fun getCommonUsedImportOrExport(results: Array<out ResolveResult>): JSElement? {
      if (results.isEmpty()) {
        return null
      }
      return getUsedImportOrExport(results[0])?.let { most ->
        if (results.all { most === getUsedImportOrExport(it) }) most else null
      }
    }

    private fun getUsedImportOrExport(it: ResolveResult): JSElement? {
      return (it as? JSResolveResult)?.status?.usedImportOrExport
    }

    /**
     * An explicit context from JSResolveUtil is preferred, and a file without one ends the walk.
     * Otherwise the walk climbs enclosing statements, scopes, classes or files, returning either
     * an exported scope or the candidate whose context is one.
     */
    private fun getExportedScopeOrContext(stopAt: PsiElement?): PsiElement? {
      if (stopAt == null) return null
      val stopElement = JSResolveUtil.getContext(stopAt)
      if (stopElement != null) return stopElement
      if (stopAt is PsiFile) return null
      var candidate = getParentCandidate(stopAt)
      while (candidate != null && !isExportedScope(candidate)) {
        if (isExportedScope(candidate.context)) return candidate
        candidate = getParentCandidate(candidate)
      }
      return candidate
    }

    private fun getParentCandidate(stopAt: PsiElement): NavigatablePsiElement? {
      return getParentOfType<NavigatablePsiElement>(stopAt, JSStatement::class.java, JSExecutionScope::class.java, JSClass::class.java, PsiFile::class.java)
    }

    /**
     * Modules, files and embedded modules count as exported scopes.
     */
    private fun isExportedScope(type: PsiElement?) = type is TypeScriptModule || type is PsiFile || isEmbeddedModule(type)
  }
}
