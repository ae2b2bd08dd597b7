/*
 * Collects resolve candidates for a TypeScript name, filtered by whether the place sits in a
 * strict type context. The constructor fixes two flags once: strict context for the place itself
 * or, failing that, for the outermost reference in its qualified chain. execute drops elements
 * that do not fit those flags and drops compile-time types for value references before delegating
 * to the superclass. executeAcceptedElement then skips overload declarations and sends string
 * index signatures straight to the sink.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveProcessor<T extends ResultSink> extends TypeScriptQualifiedItemProcessor<T> {
  private final boolean myStrictTypeContext;
  private final boolean myStrictTypeContainerContext;

  public TypeScriptResolveProcessor(ResultSink sink, PsiFile containingFile, PsiElement _place) {
    super(sink, containingFile);

    // The two flags never both hold: the container flag is computed only when the place itself is
    // not in a strict type context.
    myStrictTypeContext = _place instanceof JSReferenceExpression &&
                          JSResolveUtil.isExprInStrictTypeContext(((JSReferenceExpression)_place));
    if (!myStrictTypeContext) {
      JSReferenceExpression topRefExpression = getTopRefExpression(_place);
      myStrictTypeContainerContext = topRefExpression != null && JSResolveUtil.isExprInStrictTypeContext(topRefExpression);
    } else {
      myStrictTypeContainerContext = false;
    }
  }

  public TypeScriptResolveProcessor(final String referenceName, PsiFile containingFile, JSExpression _place) {
    this(new ResolveResultSink(_place, referenceName), containingFile, _place);
  }

  /**
   * Climbs while the element is a reference expression and returns the last one reached; for `A`
   * in `A.B.C` the result is `A.B.C`. Returns null when the place is not a reference expression.
   */
  @Nullable
  private static JSReferenceExpression getTopRefExpression(@Nullable PsiElement _place) {
    JSReferenceExpression result = null;
    while (_place instanceof JSReferenceExpression) {
      result = ((JSReferenceExpression)_place);
      _place = _place.getParent();
    }

    return result;
  }

  @Override
  protected boolean needProcessTypeMembers(PsiElement element, PsiElement clazz) {
    if (clazz instanceof TypeScriptModule) {
      String moduleName = ((TypeScriptModule)clazz).getName();
      String elementName = null;

      if (element instanceof PsiNamedElement) {
        elementName = ((PsiNamedElement)element).getName();
      } else if (element instanceof JSReferenceExpression) {
        elementName = ((JSReferenceExpression)element).getReferenceName();
      }

      if (Comparing.equal(elementName, moduleName)) {
        // case module M.XXXX of interface M
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean isSpecifierAcceptable(ES6ImportExportSpecifier e) {
    // In either strict context a specifier is accepted only if it refers to a named type
    // container.
    if (myStrictTypeContext || myStrictTypeContainerContext) {
      return TypeScriptPsiUtil.referencesNamedTypeContainer(e);
    }
    return super.isSpecifierAcceptable(e);
  }

  @Override
  public ResolveResult[] getResultsAsResolveResults() {
    ResolveResult[] results = super.getResultsAsResolveResults();
    return results;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (myStrictTypeContext && !TypeScriptPsiUtil.isNamedTypeDefinition(element)) {
      return true;
    }
    if (myStrictTypeContainerContext && !TypeScriptPsiUtil.isNamedTypeContainerDefinition(element)) {
      return true;
    }
    if (!myStrictTypeContext && place instanceof JSReferenceExpression && element instanceof TypeScriptCompileTimeType &&
        !(element instanceof TypeScriptModule) &&
        !(place instanceof TypeScriptEntityName) &&
        !(element instanceof TypeScriptImportStatement) &&
        !(place.getParent() instanceof JSExportAssignment)
      ) {
      // in value context, value references can't refer ts typed features (except if that typed feature is namespace or alias to namespace)
      return true;
    }
    return super.execute(element, state);
  }

  @Override
  protected boolean executeAcceptedElement(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Overload declarations return true without being added, so the walk goes on and only
    // non-overload functions are collected.
    if (element instanceof TypeScriptFunction && ((TypeScriptFunction)element).isOverloadDeclaration()) return true;
    // A string-kind index signature matches any name, so it is added directly to the sink whenever
    // a name is being resolved; the sink's answer decides whether the walk continues.
    if (element instanceof TypeScriptIndexSignature && myName != null) {
      if (((TypeScriptIndexSignature)element).getIndexSignatureKind() == JSRecordType.IndexSignatureKind.STRING) {
        return getResultSink().addResult(element, state, this);
      }
    }
    return super.executeAcceptedElement(element, state);
  }

  public boolean isStrictTypeContext() {
    return myStrictTypeContext;
  }

  @Override
  @Nullable
  protected PsiElement getConstructor(@NotNull PsiElement element) {
    return element;
  }
}
