/*
 * Resolves a TypeScript reference expression to its candidate targets. resolve first handles a
 * missing name and self-references, and in complete code hands call-site references to
 * TypeScriptCallExpressionResolver to pick signatures. Otherwise it runs doResolveReference, then
 * appends an enclosing TypeScriptModule or falls back to the reference itself when
 * undefinedResolve flags the results. doResolveReference either walks local declarations or
 * evaluates the qualifier's type through one TypeScriptResolveProcessor, and asks providers and
 * then indices when no complete result was found. In strict type contexts the local walk moves
 * outward scope by scope, bounded by the stops that getExportedScopeOrContext finds.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReferenceExpressionResolver extends JSReferenceExpressionResolver implements ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> {
  public TypeScriptReferenceExpressionResolver(final JSReferenceExpressionImpl expression, final boolean ignorePerformanceLimits) {
    super(expression, ignorePerformanceLimits);
  }

  @NotNull
  @Override
  public ResolveResult[] resolve(@NotNull JSReferenceExpressionImpl expression, boolean incompleteCode) {
    // Without a referenced name nothing can match, so no walk is started.
    if (myReferencedName == null) return ResolveResult.EMPTY_ARRAY;

    final PsiElement currentParent = JSResolveUtil.getTopReferenceParent(myParent);
    // A self-reference resolves to the top reference parent alone, skipping every other lookup.
    if (JSResolveUtil.isSelfReference(currentParent, myRef)) return new ResolveResult[] {new JSResolveResult(currentParent)};

    // Incomplete code skips signature choice, so every candidate stays visible; in complete code
    // the multiResolve(true) results are narrowed by the call's signatures.
    if (!incompleteCode) {
      final JSCallExpression callExpression = TypeScriptCallExpressionResolver.getCallExpression(expression);
      if (callExpression != null) {
        final ResolveResult[] results = expression.multiResolve(true);
        return new TypeScriptCallExpressionResolver(callExpression).chooseSignatures(results);
      }
    }

    ResolveResult[] resolveResults = doResolveReference();

    // The enclosing module is added alongside the results, so it is a target even when other
    // declarations matched.
    if (currentParent instanceof TypeScriptModule) {
      TypeScriptModule skipModule = (TypeScriptModule)currentParent;
      resolveResults =
        ArrayUtil.mergeArrays(resolveResults, new ResolveResult[]{new JSResolveResult(skipModule)});
    }
    else if (undefinedResolve(resolveResults)) {
      resolveResults = new ResolveResult[]{new JSResolveResult(myRef)};
    }
    return resolveResults;
  }

  /**
   * Uses a single processor whose sink is shared by the local walk, the type-evaluation walk and
   * the index fallback.
   */
  private ResolveResult[] doResolveReference() {
    final TypeScriptResolveProcessor<ResolveResultSink> localProcessor =
      new TypeScriptResolveProcessor<>(myReferencedName, myContainingFile, myRef);

    final boolean isTypeContext = JSResolveUtil.isExprInTypeContext(myRef);

    // A `this` qualifier whose context element is not a JSClass skips this branch and is resolved
    // by evaluating the qualifier's type below.
    if (myUnqualifiedOrLocalResolve) {
      if (!(myQualifier instanceof JSThisExpression) ||
          JSContextResolver.findContextElement((JSThisExpression)myQualifier) instanceof JSClass) {
        localProcessor.setToProcessHierarchy(true);
        boolean strictTypeContext = localProcessor.isStrictTypeContext();

        // The strict path walks scope by scope and may stop early; the other path does a single
        // walk with no stop element.
        if (strictTypeContext) {
          processLocalDeclarationsByExportScopes(localProcessor, myRef);
        } else {
          processLocalDeclarations(localProcessor, myRef, strictTypeContext, null);
        }
        // Only unqualified references with no complete local result fall back to providers and
        // then indices; a `this`-qualified reference returns only what the local walk collected.
        if (myQualifier == null && localProcessor.getResultSink().getCompleteResult() == null) {
          ResolveResult[] resolveResults = resolveFromProviders();
          if (resolveResults != null) return resolveResults;

          return resolveFromIndices(localProcessor, false, isTypeContext);
        }
        return localProcessor.getResultsAsResolveResults();
      }
    }

    localProcessor.setTypeContext(isTypeContext);
    JSTypeEvaluator.evaluateTypes(myQualifier, myContainingFile, localProcessor, JSEvaluateContext.JSEvaluationPlace.REFERENCE_EXPRESSION);
    final ResolveResultSink sink = localProcessor.getResultSink();
    final JSResolveResult resolveResult = sink.getCandidateResult();

    // The fallback runs only when type evaluation neither resolved nor marked the name undefined,
    // gave no complete result, and any candidate carries no resolve-problem key; a candidate with
    // a problem key is returned as is.
    if (localProcessor.resolved != QualifiedItemProcessor.TypeResolveState.Resolved &&
        localProcessor.resolved != QualifiedItemProcessor.TypeResolveState.Undefined &&
        sink.getCompleteResult() == null &&
        (resolveResult == null || resolveResult.getResolveProblemKey() == null)
      ) {
      ResolveResult[] resolveResults = resolveFromProviders();
      if (resolveResults != null) return resolveResults;

      return resolveFromIndices(localProcessor, false, isTypeContext);
    }

    return localProcessor.getResultsAsResolveResults();
  }

  /**
   * Non-file, non-module elements and code fragments get a local walk bounded by the next stop,
   * ending at the first complete result; a file or module processes its own declarations and the
   * walk steps outward. The loop ends when the stop becomes null or processDeclarations returns
   * false.
   */
  private void processLocalDeclarationsByExportScopes(@NotNull final TypeScriptResolveProcessor<ResolveResultSink> localProcessor,
                                                      @NotNull final JSElement startElement) {
    PsiElement context = startElement;
    PsiElement currentStopAt = context;

    while (currentStopAt != null) {
      if (currentStopAt instanceof JSExpressionCodeFragment || !(currentStopAt instanceof PsiFile || currentStopAt instanceof TypeScriptModule)) {
        context = currentStopAt;
        currentStopAt = getExportedScopeOrContext(context);
        // A code-fragment stop is cleared so the local walk from it is unbounded and the loop ends
        // afterwards.
        if (currentStopAt instanceof JSExpressionCodeFragment) {
          currentStopAt = null;
        }

        processLocalDeclarations(localProcessor, context, true, currentStopAt);
        if (localProcessor.getResultSink().getCompleteResult() != null) break;
      }
      else {
        if (!currentStopAt.processDeclarations(localProcessor, ResolveState.initial(), currentStopAt, myRef)) break;
        currentStopAt = getExportedScopeOrContext(currentStopAt);
      }
    }
  }

  @Nullable
  private static PsiElement getExportedScopeOrContext(@Nullable PsiElement stopAt) {
    if (stopAt == null) return null;
    PsiElement context = JSResolveUtil.getContext(stopAt);

    if (context != null) return context;
    if (stopAt instanceof PsiFile) return null;

    NavigatablePsiElement parentCandidate = getParentCandidate(stopAt);

    while (parentCandidate != null && !isExportedScope(parentCandidate)) {
      PsiElement _context = parentCandidate.getContext();
      if (isExportedScope(_context)) {
        return parentCandidate;
      }
      parentCandidate = getParentCandidate(parentCandidate);
    }

    return parentCandidate;
  }

  @Nullable
  private static NavigatablePsiElement getParentCandidate(@Nullable PsiElement stopAt) {
    return (NavigatablePsiElement)PsiTreeUtil.getParentOfType(stopAt,
                                                              JSStatement.class,
                                                              JSExecutionScope.class,
                                                              JSClass.class,
                                                              PsiFile.class);
  }

  private static boolean isExportedScope(@Nullable PsiElement context) {
    return context instanceof TypeScriptModule || context instanceof PsiFile;
  }

  private void processLocalDeclarations(@NotNull TypeScriptResolveProcessor<ResolveResultSink> localProcessor,
                                        @NotNull PsiElement context,
                                        boolean strictTypeContext,
                                        @Nullable PsiElement stopAt) {
    JSReferenceExpressionImpl.doProcessLocalDeclarations(context, myQualifier, localProcessor, false, false, strictTypeContext, stopAt);
  }

  @Override
  @Nullable
  protected String adjustReferencedName(@NotNull JSReferenceExpression ref) {
    return adjustPrimitiveTypes(ref);
  }

  /**
   * Only an unqualified name in a strict type context changes: "boolean", "string" and "number"
   * become "Boolean", "String" and "Number"; any other name, including null, is returned
   * unchanged.
   */
  @Nullable
  public static String adjustPrimitiveTypes(@NotNull JSReferenceExpression ref) {
    String referenceName = ref.getReferenceName();

    if (JSResolveUtil.isExprInStrictTypeContext(ref) && ref.getQualifier() == null) {
      if ("boolean".equals(referenceName)) {
        referenceName = "Boolean";
      }
      else if ("string".equals(referenceName) || "number".equals(referenceName)) {
        referenceName = StringUtil.capitalize(referenceName);
      }
    }
    return referenceName;
  }

  @Override
  protected void prepareProcessor(final WalkUpResolveProcessor processor, @NotNull final SinkResolveProcessor<ResolveResultSink> localProcessor) {
    boolean isDefinitionExpression = false;
    boolean allowOnlyCompleteMatches = localProcessor.isEncounteredDynamicClasses();

    if (myParent instanceof JSDefinitionExpression) {
      isDefinitionExpression = true;
      allowOnlyCompleteMatches = true;
    } else if (!allowOnlyCompleteMatches || myQualifier instanceof JSThisExpression) {
      processor.allowPartialResults();
    }

    if (isDefinitionExpression || allowOnlyCompleteMatches) {
      processor.setAddOnlyCompleteMatches(true);
    }

    processor.setSkipDefinitions(isDefinitionExpression);
    processor.addLocalResults(localProcessor);
  }

  @Override
  protected ResolveResult[] getResultsForDefinition() {
    if (myQualifier == null) return ResolveResult.EMPTY_ARRAY;

    if (myQualifier instanceof JSReferenceExpression) {
      JSType qualifierType = JSResolveUtil.getExpressionJSType(myQualifier);

      if (qualifierType != null && !(qualifierType instanceof JSAnyType)) {
        JSTypeSource typeSource = qualifierType.getSource();

        if (typeSource != null && typeSource.isStrict()) {
          return ResolveResult.EMPTY_ARRAY;
        }
      }
    }

    return new ResolveResult[] { new JSResolveResult(myParent) };
  }
}
