/*
 * Resolves TypeScript reference expressions within the shared JavaScript resolver. doResolve
 * handles a reference to its own enclosing declaration and, for module parents, adds the module as
 * an extra result. doResolveReference either searches local declarations or evaluates the
 * qualifier's type, returning early on a hit. Otherwise it passes the same processor to the
 * inherited index lookup. The overrides map primitive type names to class names, configure the
 * walk-up processor, and supply results when the reference is the target of a definition.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

public class TypeScriptReferenceExpressionResolver extends JSReferenceExpressionResolver implements JSResolveUtil.Resolver<JSReferenceExpressionImpl> {
  public TypeScriptReferenceExpressionResolver(final JSReferenceExpressionImpl expression, PsiFile file) {
    super(expression, file);
  }

  @Override
  public ResolveResult[] doResolve() {
    if (myReferencedName == null) return ResolveResult.EMPTY_ARRAY;
    final PsiElement currentParent = JSResolveUtil.getTopReferenceParent(myParent);

    // A reference that names its own top-level enclosing declaration resolves to that declaration
    // alone.
    if (JSResolveUtil.isSelfReference(currentParent, myRef)) {
      return new ResolveResult[] {
        new JSResolveResult(currentParent)
      };
    }
    final ResolveResult[] resolveResults = doResolveReference();
    // When the top parent is a module, the module is appended after the other results, so it is a
    // target as well.
    if (currentParent instanceof TypeScriptModule) {
      return ArrayUtil.mergeArrays(resolveResults, new ResolveResult[]{new JSResolveResult(currentParent)});
    }
    return resolveResults;
  }

  private ResolveResult[] doResolveReference() {
    SinkResolveProcessor resolveProcessor;
    if (myLocalResolve) {
      final SinkResolveProcessor localProcessor = new TypeScriptResolveProcessor(myReferencedName, myRef.getContainingFile(), myRef);

      // Argument types are checked when the reference sits directly in a call.
      if (myParent instanceof JSCallExpression) {
        localProcessor.setCheckArgumentTypes(true);
      }
      localProcessor.setToProcessHierarchy(true);
      JSReferenceExpressionImpl.doProcessLocalDeclarations(myRef, myQualifier, localProcessor, false, false, null);

      final PsiElement jsElement = localProcessor.getResult();
      if (jsElement != null) return localProcessor.getResultsAsResolveResults();
      // For a qualified reference inside a class, or inside a function directly in a class, the
      // local results are returned even when none matched, so the index lookup is skipped.
      if (myQualifier != null) {
        // e.g. this.someRandomName = val();
        PsiElement scope = PsiTreeUtil.getParentOfType(myQualifier, JSFunction.class, JSClass.class);
        // A function's parent is checked so that methods declared directly in a class count as
        // class scope.
        if (scope instanceof JSFunction) scope = scope.getParent();
        if (scope instanceof JSClass) {
          return localProcessor.getResultsAsResolveResults();
        }
      }
      resolveProcessor = localProcessor;
    }
    else {
      final JSReferenceExpressionImpl.QualifiedItemProcessor<SinkResolveProcessor> resultProcessor =
        new TypeScriptResolveProcessor(myReferencedName, myContainingFile, myRef);
      resultProcessor.setTypeContext(JSResolveUtil.isExprInTypeContext(myRef));
      if (myParent instanceof JSCallExpression) {
        resultProcessor.setCheckArgumentTypes(true);
      }

      // The qualifier's type is evaluated into the processor, which records whether and how the
      // type resolved.
      JSTypeEvaluator.evaluateTypes(myQualifier, myContainingFile, resultProcessor);

      if (resultProcessor.resolved == JSReferenceExpressionImpl.QualifiedItemProcessor.TypeResolveState.Resolved || // was resolved to entry
          resultProcessor.resolved == JSReferenceExpressionImpl.QualifiedItemProcessor.TypeResolveState.Undefined || // was resolved to undefined
          resultProcessor.getResult() != null) { // was resolved to location of qualifier
        return resultProcessor.getResultsAsResolveResults();
      }
      resolveProcessor = resultProcessor;
    }

    // Unresolved cases reach the index lookup with the same processor, so its settings carry over.
    return resolveFromIndices(resolveProcessor);
  }


  @Override
  protected String adjustReferencedName(String referencedName, JSReferenceExpressionImpl ref) {
    // This applies only to unqualified names in a strict type context. "bool" and "boolean" become
    // "Boolean", "string" becomes "String" and "number" becomes "Number".
    if (JSResolveUtil.isExprInStrictTypeContext(ref) && ref.getResolveQualifier() == null) {
      if ("bool".equals(referencedName) || "boolean".equals(referencedName)) {
        referencedName = "Boolean";
      } else if ("string".equals(referencedName) || "number".equals(referencedName)) {
        referencedName = StringUtil.capitalize(referencedName);
      }
    }
    return referencedName;
  }

  @Override
  protected void prepareProcessor(WalkUpResolveProcessor processor, SinkResolveProcessor localProcessor) {
    // Complete matches are required by default only when the local processor met dynamic classes.
    boolean inDefinition = false;
    boolean allowOnlyCompleteMatches = localProcessor.isEncounteredDynamicClasses();

    // A definition target accepts only complete matches and skips definitions.
    if (myParent instanceof JSDefinitionExpression) {
      inDefinition = true;
      allowOnlyCompleteMatches = true;
    } else if (!allowOnlyCompleteMatches || myQualifier instanceof JSThisExpression && localProcessor.processingEncounteredAnyTypeAccess()) {
      processor.allowPartialResults();
    }

    // When neither flag is set, the processor's complete-match setting is left as it was.
    if (inDefinition || allowOnlyCompleteMatches) {
      processor.setAddOnlyCompleteMatches(allowOnlyCompleteMatches);
    }
    processor.setSkipDefinitions(inDefinition);
    processor.addLocalResults(localProcessor.getResultsAsResolveResults());
  }

  @Override
  protected ResolveResult[] getResultsForDefinition() {
    // An unqualified definition target resolves to nothing.
    if (myQualifier == null) return ResolveResult.EMPTY_ARRAY;
    if (myQualifier instanceof JSReferenceExpression) {
      JSType typeOfQualifier = JSTypeEvaluator.evaluateType(myQualifier, myContainingFile);
      JSTypeSource typeSource = typeOfQualifier.getSource();
      // A qualifier whose evaluated type was explicitly declared yields no results. Any other
      // qualified definition resolves to the definition expression itself.
      if (typeSource != null && typeSource.isExplicitlyDeclared()) {
        return ResolveResult.EMPTY_ARRAY;
      }
    }

    return new ResolveResult[]{new JSResolveResult(myParent)};
  }
}
