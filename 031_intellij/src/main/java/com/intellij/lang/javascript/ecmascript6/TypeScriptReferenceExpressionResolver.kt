/*
 * Resolves TypeScript reference expressions to the declarations they name, returning several
 * candidates where more than one fits. resolve first handles special cases: private names, type
 * predicates, poly-symbol references in embedded content, and overload selection for calls.
 * Everything else goes to doResolveReference. Qualified names try, in order, the type service's
 * qualifier type, evaluation of the qualifier type, reference providers, the service resolve
 * facade and the indices. Unqualified names walk local scopes, bounded by exported scopes in
 * strict type contexts, and then globals. All steps read the name, qualifier, reference and parent
 * fields set up by the base resolver.
 */
package com.intellij.lang.javascript.ecmascript6

import com.intellij.javascript.resolve.resolveFromIndexInfos
import com.intellij.javascript.resolve.toResolveResults
import com.intellij.javascript.types.TSAnyType
import com.intellij.javascript.types.TSObjectType
import com.intellij.javascript.types.TSSymbol
import com.intellij.javascript.types.TSType
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.psi.JSCallLikeExpression
import com.intellij.lang.javascript.psi.JSCommonTypeNames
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
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.lang.javascript.psi.resolve.JSServicePoweredTypeEngineEvaluator
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.typescript.TypeScriptResolveHelper
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.ResolveResult
import com.intellij.psi.ResolveState
import com.intellij.psi.impl.source.resolve.ResolveCache
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.annotations.ApiStatus

/**
 * Because it also implements ResolveCache.PolyVariantResolver, an instance can be handed to the
 * resolve cache together with the expression it resolves.
 */
open class TypeScriptReferenceExpressionResolver(expression: JSReferenceExpressionImpl, ignorePerformanceLimits: Boolean) :
  JSReferenceExpressionResolver(expression, ignorePerformanceLimits), ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> {
  public override fun resolve(expression: JSReferenceExpressionImpl, incompleteCode: Boolean): Array<ResolveResult> {
    // A missing name, or the registry switch being on, yields no results at all rather than a
    // fallback.
    if (myReferencedName == null || Registry.`is`("typescript.disable.ide.resolve")) return ResolveResult.EMPTY_ARRAY
    if (myPrivateNameResolve) {
      return resolvePrivateNameReference()
    }
    val currentParent: PsiElement = JSResolveUtil.getTopReferenceParent(myParent)
    // Inside a type predicate, the reference resolves to whatever getParameterMatchName returns
    // for the predicate, skipping the normal lookup.
    if (currentParent is TypeScriptTypePredicate) {
      return arrayOf(JSResolveResult(currentParent.getParameterMatchName()))
    }

    // Poly-symbol contributors are consulted only for unqualified references inside embedded
    // content, and any non-null result from them is returned without further lookup.
    var resultsFromPolySymbols: Array<ResolveResult>? = null
    if (expression.getQualifier() == null && PsiTreeUtil.getParentOfType(expression,
                                                                         JSEmbeddedContent::class.java) != null &&
        (resolveFromPolySymbols().also { resultsFromPolySymbols = it }) != null) {
      return (resultsFromPolySymbols)!!
    }

    // Overload choice runs only on the complete-code pass; the incomplete-code pass skips this
    // whole block and goes straight to doResolveReference.
    if (!incompleteCode) {
      val callLikeExpression: JSCallLikeExpression? = TypeScriptSignatureChooser.getCallLikeExpression(expression)

      if (callLikeExpression != null) {
        // Candidates are taken from the incomplete-code resolve, which in this method never
        // reaches the overload-choosing branch.
        val results: Array<ResolveResult> = expression.multiResolve(true)
        if (myQualifier is JSSuperExpression && !TypeScriptUtil.isValidSuperQualifier(myQualifier)) return results
        // With zero or one candidate there is nothing to choose between, so the list is returned
        // as is.
        if (results.size <= 1) return results

        // Any implicit overloaded alias among the candidates sends the choice to the local
        // signature chooser before the compiler facade is asked.
        if (results.any { it.getElement() is TypeScriptImplicitOverloadedAliasElement }) {
          return JSTypeSignatureChooser(callLikeExpression).chooseOverload(results, OverloadStrictness.UNIQUE)
        }
        val typescriptCompilerEvaluationFacade: TypeScriptCompilerEvaluationFacade = expression.project.service()
        // A signature found by the compiler facade replaces all candidates. It is wrapped with the
        // import or export shared by every candidate, so the import stays recorded as used.
        val resolvedSignature: PsiElement? = typescriptCompilerEvaluationFacade.getResolvedSignature(callLikeExpression)
        if (resolvedSignature != null) {
          val commonUsedImportOrExport: JSElement? = getCommonUsedImportOrExport(results)
          return arrayOf<ResolveResult>(JSResolveResult(resolvedSignature, commonUsedImportOrExport, null))
        }
        return JSTypeSignatureChooser(callLikeExpression).chooseOverload(results, OverloadStrictness.UNIQUE)
      }
    }

    var resolveReference: Array<ResolveResult> = doResolveReference(incompleteCode)


    // When the top reference parent is a module declaration, that module is appended after any
    // other results.
    if (currentParent is TypeScriptModule) {
      resolveReference += JSResolveResult(currentParent)
    }
    // When the results count as a dummy resolve, the reference resolves to itself.
    if (isDummyResolve(resolveReference)) {
      return arrayOf(JSResolveResult(myRef))
    }
    return resolveReference
  }


  /**
   * A valid super qualifier is handled like no qualifier and goes to local resolution. Every other
   * qualified name tries each source in turn, and the first one that produces results is returned.
   */
  private fun doResolveReference(incompleteCode: Boolean): Array<ResolveResult> {
    checkNotNull(this.myReferencedName)
    if (myQualifier != null && (myQualifier !is JSSuperExpression || !TypeScriptUtil.isValidSuperQualifier(myQualifier))) {
      val processor = JSReferenceExpressionResolver.createTypeScriptResolveProcessor(this.myReferencedName!!, myRef, incompleteCode)
      val qualifierType = JSServicePoweredTypeEngineEvaluator.getTSTypeFromService(myQualifier)
      // A concrete, non-any type from the type service is trusted alone; evaluation, providers and
      // indices are then skipped even when it has no matching property.
      if (qualifierType != null && qualifierType !is TSAnyType) {
        return resolveFromQualifierTSType(qualifierType, myReferencedName!!)
      }

      // If the service did return a type, which can only be any at this point, the any type stands
      // in for the built-in engine type during qualifier evaluation.
      JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(myRef) {
        JSResolveUtil.evaluateQualifierType(myQualifier, myRef,
                                            { if (qualifierType != null) JSAnyType.getSimple() else JSResolveUtil.getBuiltInEngineType(it) },
                                            processor)
      }

      processor.getResultsIfResolveCompleted()?.let {
        return it
      }
      resolveFromProviders()?.let {
        return it
      }
      TypeScriptServiceResolveFacade.resolve(myRef, this.myReferencedName!!, incompleteCode)?.let {
        return it
      }

      val isTypeContext = JSResolveUtil.isExprInTypeContext(myRef)
      val resultSink: ResolveResultSink = processor.resultSink
      // The index lookup is the last resort; it receives the service type converted to a JSType,
      // or null when the service had none.
      val resultsFromIndexes: Array<ResolveResult> = resolveFromIndices(resultSink, false, isTypeContext, qualifierType?.asJSType())
      return postProcessIndexResults(resultsFromIndexes)
    }
    return doResolveLocalReference(incompleteCode)
  }

  /**
   * Walks local scopes first, following class hierarchies. Global declarations are added only when
   * the local walk found no complete result and the reference has no qualifier; a valid super
   * qualifier reaching here therefore never gets globals.
   */
  private fun doResolveLocalReference(incompleteCode: Boolean): Array<ResolveResult> {
    val processor = JSReferenceExpressionResolver.createTypeScriptResolveProcessor(this.myReferencedName!!, myRef, incompleteCode)
    processor.setToProcessHierarchy(true)

    if (processor.isStrictTypeContext) {
      processLocalDeclarationsByExportScopes(processor, myRef)
    }
    else {
      processLocalDeclarations(processor, myRef, false, null)
    }
    val results: Array<ResolveResult> = processor.getResultsAsResolveResults() // search local scopes
    // getCompleteResult returns an element despite the Boolean-like name; any non-null value means
    // the local walk already settled the answer.
    val isCompleteResult: PsiElement? = (processor.resultSink as ResolveResultSink).getCompleteResult()
    if (isCompleteResult != null) {
      return results
    }
    else {
      if (myQualifier == null) {
        TypeScriptResolveHelper.processGlobalThings(processor, ResolveState.initial(), myRef)
      }
    }

    return processor.getResultsAsResolveResults()
  }

  /**
   * Resolves purely from the service type: first the property itself, then the type's index infos
   * when it is an object type, and otherwise nothing.
   */
  private fun resolveFromQualifierTSType(qualifierType: TSType, referenceName: String): Array<ResolveResult> {
    var qualifierTypeVar: TSType = qualifierType
    var ref: TSSymbol? = qualifierTypeVar.getProperty(referenceName)
    val isParentChainCall = JSPsiImplUtils.isElvisOrInOptChain(myRef)
    // In an optional chain such as a?.b, a missing property is looked up again on the type with
    // its optional marker removed. The retry happens only if removeOptionalTypeMarker returned a
    // different object.
    if (ref == null && isParentChainCall) {
      val newQualifierType: TSType? = qualifierTypeVar.removeOptionalTypeMarker()
      if (newQualifierType !== qualifierTypeVar) {
        qualifierTypeVar = newQualifierType!!
        ref = qualifierTypeVar.getProperty(referenceName)
      }
    }


    if (ref != null) {
      return ref.toResolveResults(qualifierTypeVar, myRef)
    }

    if (qualifierTypeVar is TSObjectType) {
      return qualifierTypeVar.resolveFromIndexInfos(referenceName)
    }

    return ResolveResult.EMPTY_ARRAY
  }

  override fun postProcessIndexResults(results: Array<ResolveResult>): Array<ResolveResult> {
    // Unless performance limits are ignored, more than one index hit is treated as ambiguous; two
    // hits, for example, give the too-many-candidates result instead of both.
    if (results.size > 1 && !myIgnorePerformanceLimits) return JSResolveResult.tooManyCandidatesResult()
    return results
  }

  /**
   * Walks outward from the start element. At each exported scope (a module, a file or an embedded
   * module) it asks the scope to process its declarations and stops if processing is cut short.
   * Between exported scopes it processes local declarations up to the next boundary, and stops
   * once a complete result exists.
   */
  private fun processLocalDeclarationsByExportScopes(processor: TypeScriptResolveProcessor<ResolveResultSink>, startElement: JSElement) {
    var context: PsiElement? = startElement
    while (context != null) {
      if (context !is JSExpressionCodeFragment && isExportedScope(context)) {
        if (!context.processDeclarations(processor, ResolveState.initial(), context, myRef)) return
      }
      else {
        val localContext = context
        context = getExportedScopeOrContext(localContext)
        // Code fragments are never used as a stop boundary, so the local walk runs on past them.
        if (context is JSExpressionCodeFragment) context = null
        processLocalDeclarations(processor, localContext, true, context)
        if ((processor.resultSink as ResolveResultSink).completeResult != null) return
      }
      context = getExportedScopeOrContext(context)
    }
  }

  private fun processLocalDeclarations(processor: TypeScriptResolveProcessor<ResolveResultSink>,
                                       context: PsiElement?,
                                       doProcessExports: Boolean,
                                       stopAt: PsiElement?) {
    JSReferenceExpressionImpl.doProcessLocalDeclarations(context, myQualifier, processor, false, false, doProcessExports, stopAt)
  }

  /**
   * Names are adjusted only by mapping primitive type names to their wrappers, as done in
   * adjustPrimitiveTypes.
   */
  override fun adjustReferencedName(ref: JSReferenceExpression): String? {
    return adjustPrimitiveTypes(ref)
  }

  /**
   * Allows partial results and keeps definitions in the walk-up results; returning true lets the
   * base resolver go on using the processor.
   */
  override fun prepareProcessor(processor: WalkUpResolveProcessor): Boolean {
    processor.allowPartialResults()
    processor.setSkipDefinitions(false)
    return true
  }

  /**
   * Unqualified references produce no definition results, nor do references whose qualifier is
   * itself a reference with a known strict type. Every other case yields the parent element.
   */
  override fun getResultsForDefinition(): Array<ResolveResult> {
    if (myQualifier == null) return ResolveResult.EMPTY_ARRAY
    if (myQualifier is JSReferenceExpression) {
      val type: JSType? = JSResolveUtil.getExpressionJSType(myQualifier)
      val isStrictType = type != null && type !is JSAnyType && type.source.isStrict
      if (isStrictType) return ResolveResult.EMPTY_ARRAY
    }
    return arrayOf(JSResolveResult(myParent))
  }

  /**
   * Returns the first non-empty result among the contributor references. Null, rather than an
   * empty array, tells the caller that nothing matched.
   */
  protected fun resolveFromPolySymbols(): Array<ResolveResult>? {
    for (reference in ReferenceProvidersRegistry.getReferencesFromProviders(myRef)) {
      if (reference is PsiReferenceFromPolySymbolContributor) {
        val results: Array<ResolveResult> = (reference as PsiPolyVariantReference).multiResolve(false)
        if (results.isNotEmpty()) return results
      }
    }
    return null
  }

  /**
   * Marks references whose results resolveFromPolySymbols will accept.
   */
  @ApiStatus.Internal
  interface PsiReferenceFromPolySymbolContributor : PsiPolyVariantReference

  companion object {
    @JvmStatic
    fun adjustPrimitiveTypes(ref: JSReferenceExpression): String? {
      val referenceName: String? = ref.getReferenceName()
      // The wrapper mapping applies only to unqualified names in a strict type context; elsewhere,
      // and for names absent from the map, the name comes back unchanged.
      if (JSResolveUtil.isExprInStrictTypeContext(ref) && ref.getQualifier() == null) {
        val wrapperType: String? = JSCommonTypeNames.PRIMITIVE_TYPE_TO_WRAPPER_MAP.get(referenceName)
        if (wrapperType != null) return wrapperType
      }
      return referenceName
    }

    /**
     * Returns an import or export only if every result holds the very same one, compared by
     * identity. With three results, where two share one element and the third has another, the
     * answer is null; an empty array or a first result without one also gives null.
     */
    private fun getCommonUsedImportOrExport(results: Array<ResolveResult>): JSElement? {
      if (results.isEmpty()) return null
      val candidate: JSElement? = getUsedImportOrExport(results[0])
      if (candidate == null) return null
      for (i in 1..<results.size) {
        if (candidate !== getUsedImportOrExport(results[i])) return null
      }
      return candidate
    }

    private fun getUsedImportOrExport(resolveResult: ResolveResult): JSElement? {
      return if (resolveResult is JSResolveResult) resolveResult.status.usedImportOrExport else null
    }

    /**
     * Prefers the context given by JSResolveUtil.getContext, and a file without one ends the walk.
     * Otherwise it climbs through statement, execution-scope, class and file ancestors. It returns
     * the first ancestor whose context is an exported scope, or the exported scope itself, or null
     * when the climb runs out.
     */
    private fun getExportedScopeOrContext(stopAt: PsiElement?): PsiElement? {
      if (stopAt == null) return null
      val stopElement: PsiElement? = JSResolveUtil.getContext(stopAt)
      if (stopElement != null) return stopElement
      if (stopAt is PsiFile) return null
      var type: NavigatablePsiElement? = getParentCandidate(stopAt)
      while (type != null && !isExportedScope(type)) {
        if (isExportedScope(type.getContext())) return type
        type = getParentCandidate(type)
      }
      return type
    }

    private fun getParentCandidate(stopAt: PsiElement): NavigatablePsiElement? {
      return PsiTreeUtil.getParentOfType(stopAt,
                                         JSStatement::class.java,
                                         JSExecutionScope::class.java,
                                         JSClass::class.java,
                                         PsiFile::class.java) as NavigatablePsiElement?
    }

    /**
     * These three kinds are the boundaries at which processLocalDeclarationsByExportScopes
     * processes declarations as a whole scope.
     */
    private fun isExportedScope(type: PsiElement): Boolean {
      return type is TypeScriptModule || type is PsiFile || ES6PsiUtil.isEmbeddedModule(type)
    }
  }
}
