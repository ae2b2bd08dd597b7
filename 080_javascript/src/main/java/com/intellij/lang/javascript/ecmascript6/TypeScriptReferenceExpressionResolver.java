/*
 * Resolves TypeScript reference expressions. `doResolve` answers self-references directly,
 * otherwise calls `doResolveReference` and appends the enclosing module when the top reference
 * parent is a TypeScript module. `doResolveReference` either walks local declarations (unqualified
 * or class `this.` references) or evaluates the qualifier's type, falling back to index lookup
 * when type evaluation settled nothing. The other overrides map primitive type keywords to wrapper
 * names, configure the walk-up processor, and decide whether an assignment target resolves to
 * itself.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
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
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;

public class TypeScriptReferenceExpressionResolver extends JSReferenceExpressionResolver implements JSResolveUtil.Resolver<JSReferenceExpressionImpl> {
  public TypeScriptReferenceExpressionResolver(final JSReferenceExpressionImpl expression, final PsiFile file) {
    super(expression, file);
  }

  @Override
  public ResolveResult[] doResolve() {
    if (myReferencedName == null) return ResolveResult.EMPTY_ARRAY;
    PsiElement currentParent = JSResolveUtil.getTopReferenceParent(myParent);
    // A reference that names its own top parent resolves to that parent alone, with no further
    // lookup.
    if (JSResolveUtil.isSelfReference(currentParent, myRef)) {
      return new ResolveResult[] { new JSResolveResult(currentParent) };
    }

    ResolveResult[] result = doResolveReference();
    if (currentParent instanceof TypeScriptModule) {
      // The module comes after the regular results, so one ordinary match yields two results.
      return ArrayUtil.mergeArrays(result, new ResolveResult[] { new JSResolveResult(currentParent) });
    }
    return result;
  }

  private ResolveResult[] doResolveReference() {
    final TypeScriptResolveProcessor localProcessor = new TypeScriptResolveProcessor(myReferencedName, myContainingFile, myRef);
    // A new processor is built on every call, so no state carries over between resolves.
    localProcessor.setTypeContext(JSResolveUtil.isExprInTypeContext(myRef));

    // The local walk runs when local resolve is on and the qualifier is not `this`, or is a `this`
    // whose context element is a class. A `this` outside a class takes the type-evaluation branch.
    if (myLocalResolve && (!(myQualifier instanceof JSThisExpression) ||
                           JSContextResolver.findContextElement((JSThisExpression)myQualifier) instanceof JSClass)) {//"this." reference
      // Call expressions enable argument type checking in both branches.
      if (myParent instanceof JSCallExpression) {
        localProcessor.setCheckArgumentTypes(true);
      }
      localProcessor.setToProcessHierarchy(true);
      JSReferenceExpressionImpl.doProcessLocalDeclarations(myRef, myQualifier, localProcessor, false, false, null);
      return localProcessor.getResultsAsResolveResults();
    } else {
      if (myParent instanceof JSCallExpression) {
        localProcessor.setCheckArgumentTypes(true);
      }

      JSTypeEvaluator.evaluateTypes(myQualifier, myContainingFile, localProcessor);

      final ResolveResultSink resultSink = localProcessor.getResultSink();
      final JSResolveResult candidateResult = (JSResolveResult)resultSink.getCandidateResult();

      // Type-evaluation results are returned as they stand if the processor reached Resolved or
      // Undefined, a complete result exists, or the candidate carries a resolve problem. Otherwise
      // the indices are searched.
      if (localProcessor.resolved == QualifiedItemProcessor.TypeResolveState.Resolved ||
          localProcessor.resolved == QualifiedItemProcessor.TypeResolveState.Undefined ||
          resultSink.getCompleteResult() != null ||
          (candidateResult != null && candidateResult.getResolveProblemKey() != null)
          ) {
        return localProcessor.getResultsAsResolveResults();
      } else {
        return resolveFromIndices(localProcessor);
      }
    }
  }

  @Override
  protected String adjustReferencedName(@NotNull final JSReferenceExpression ref) {
    String referencedName = ref.getReferenceName();
    // Only unqualified references in a strict type context are renamed: "bool" and "boolean"
    // become "Boolean", "string" becomes "String" and "number" becomes "Number". Names such as
    // "any" are unchanged.
    if (JSResolveUtil.isExprInStrictTypeContext(ref) &&
        ((JSReferenceExpressionImpl)ref).getResolveQualifier() == null
        ) {
      if ("bool".equals(referencedName) || "boolean".equals(referencedName)) {
        referencedName = "Boolean";
      } else if ("string".equals(referencedName) ||  "number".equals(referencedName)) {
        referencedName = StringUtil.capitalize(referencedName);
      }
    }
    return referencedName;
  }

  @Override
  protected void prepareProcessor(final WalkUpResolveProcessor processor, @NotNull final SinkResolveProcessor<ResolveResultSink> localProcessor) {
    // Definition targets skip definitions and require complete matches. Otherwise partial results
    // are allowed when no dynamic classes were met, or when a `this`-qualified access met an
    // any-typed access.
    boolean skipDefinitions = false;
    boolean addOnlyCompleteMatches = localProcessor.isEncounteredDynamicClasses();
    if (myParent instanceof JSDefinitionExpression) {
      skipDefinitions = true;
      addOnlyCompleteMatches = true;
    } else if (!addOnlyCompleteMatches || (myQualifier instanceof JSThisExpression && localProcessor.processingEncounteredAnyTypeAccess())) {
      processor.allowPartialResults();
    }
    // Complete matches are required for definitions and whenever dynamic classes were encountered.
    if (skipDefinitions || addOnlyCompleteMatches) {
      processor.setAddOnlyCompleteMatches(true);
    }
    processor.setSkipDefinitions(skipDefinitions);
    processor.addLocalResults(localProcessor);
  }

  @Override
  protected ResolveResult[] getResultsForDefinition() {
    // An unqualified definition has no results. A reference qualifier with an explicitly declared,
    // non-any type also gives none, because the member must exist on that type.
    if (myQualifier == null) return ResolveResult.EMPTY_ARRAY;
    if (myQualifier instanceof JSReferenceExpression) {
      JSType type = JSTypeEvaluator.evaluateType(myQualifier, myContainingFile);
      JSTypeSource source;

      if (type != null &&
          !(type instanceof JSAnyType) &&
          (source = type.getSource()) != null &&
          source.isExplicitlyDeclared()) return ResolveResult.EMPTY_ARRAY;
    }
    // Otherwise the definition itself is the result: `x.foo = 1` with `x` of type any resolves to
    // that assignment target, as it does when the qualifier is not a reference or its type is
    // null.
    return new ResolveResult[]{new JSResolveResult(myParent)};
  }

}
