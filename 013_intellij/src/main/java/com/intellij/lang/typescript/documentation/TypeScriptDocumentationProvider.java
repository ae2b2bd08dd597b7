/*
 * Extends the JavaScript documentation provider with TypeScript-specific handling, passing a
 * TypeScriptQuickNavigateBuilder to the base class for quick-navigate text. It writes @param tags
 * from the documentation type of each parameter and prefers an explicitly declared TypeScript
 * return type. It passes composite types through optimizeTypeIfComposite before turning them into
 * doc text. It also redirects documentation lookups from proxy implicit elements to their backing
 * element. Each override handles its TypeScript case and otherwise falls back to the base-class
 * behaviour.
 */
package com.intellij.lang.typescript.documentation;

import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.documentation.JavaScriptDocumentationProvider;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptDocumentationProvider extends JavaScriptDocumentationProvider {
  public TypeScriptDocumentationProvider() {
    super(new TypeScriptQuickNavigateBuilder());
  }

  @Override
  protected void appendParameterDoc(@NotNull StringBuilder builder, @NotNull JSParameter parameter) {
    // While indexes are being built (dumb mode) no type lookup is attempted, so the null type
    // sends the parameter down the base-class path.
    JSType type = DumbService.isDumb(parameter.getProject()) ? null : JSShowTypeInfoAction.getTypeForDocumentation(parameter);
    // An any type carries nothing worth documenting, so it also goes to the base class. Otherwise
    // the output looks like "* @param {string} name" for a parameter named name typed string.
    if (type != null && !(type instanceof JSAnyType)) {
      builder.append("* ");
      builder.append("@param ");
      builder.append("{");
      builder.append(getTypeTextForGenerateDoc(type));
      builder.append("} ");
      builder.append(parameter.getName());
    }
    else {
      super.appendParameterDoc(builder, parameter);
    }
  }

  @Override
  @Nullable
  protected JSType getFunctionReturnTypeForInfoDoc(@NotNull JSFunction function) {
    // Only a written return type annotation is used here. Unannotated TypeScript functions and
    // other JSFunction kinds get whatever the base class computes.
    if (function instanceof TypeScriptFunction && ((TypeScriptFunction)function).getReturnTypeElement() != null) {
      return function.getReturnType();
    }

    return super.getFunctionReturnTypeForInfoDoc(function);
  }

  @Override
  @NotNull
  protected String getTypeTextForGenerateDoc(@NotNull JSType rawType) {
    // Each part of a composite type is mapped through optimizeTypeIfComposite before the base
    // class renders it. The quick navigate builder applies the same mapping, so both outputs start
    // from the same form.
    rawType = JSTypeUtils.applyCompositeMapping(rawType, t -> JSCompositeTypeImpl.optimizeTypeIfComposite(t));
    String typeTextForGenerateDoc = super.getTypeTextForGenerateDoc(rawType);
    return typeTextForGenerateDoc;
  }

  @Override
  @Nullable
  public PsiElement getCustomDocumentationElement(@NotNull final Editor editor, @NotNull final PsiFile file, @Nullable PsiElement contextElement) {
    // The context of the element under the caret, not the element itself, is tested for being a
    // reference expression.
    final PsiElement context = contextElement == null ? null : contextElement.getContext();
    if (context instanceof JSReferenceExpression) {
      PsiElement element = ((JSReferenceExpression) context).resolve();
      // Only references that resolve to a proxy implicit element are redirected, to the element
      // backing it. Every other case returns null and keeps the default documentation target.
      if (element instanceof TypeScriptProxyImplicitElementWithBackingItem) {
        return ((TypeScriptProxyImplicitElementWithBackingItem) element).getBackingElement();
      }
    }
    return null;
  }
}
