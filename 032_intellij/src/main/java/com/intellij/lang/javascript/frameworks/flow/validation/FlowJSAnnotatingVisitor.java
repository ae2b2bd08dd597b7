/*
 * Annotates Flow-typed JavaScript by reusing the ES6 annotating visitor while turning off or
 * reshaping some of its checks. A JSEmptyTypeChecker is supplied in place of the base type
 * checker, and an imported binding that directly follows a type or typeof keyword skips the base
 * checks. Index, property and function signatures and type parameters get semantic highlighting
 * only. The visitors for attribute lists, modules, type aliases, imports and single types run the
 * base logic first, then highlight a keyword child if one is present. Unresolved references are
 * reported through the base method with the highlight type replaced by null.
 */
package com.intellij.lang.javascript.frameworks.flow.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.validation.ES6AnnotatingVisitor;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.validation.JSEmptyTypeChecker;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSAnnotatingVisitor extends ES6AnnotatingVisitor {
  public FlowJSAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    super(psiElement, holder);
  }

  @NotNull
  @Override
  protected JSTypeChecker<Annotation> createTypeChecker(PsiElement context) {
    // The same shared instance is returned for every context, so the context argument is ignored.
    return JSEmptyTypeChecker.getInstance();
  }

  @Override
  public void visitES6ImportedBinding(ES6ImportedBinding importedBinding) {
    // Whitespace is skipped so that a keyword separated from the binding by spaces still counts as
    // its immediate predecessor.
    final PsiElement prev = JSPsiImplUtils.getPrevSiblingIgnoreWhitespace(importedBinding);

    if (prev != null) {
      final IElementType elementType = prev.getNode().getElementType();

      if (elementType == JSTokenTypes.TYPE_KEYWORD || elementType == JSTokenTypes.TYPEOF_KEYWORD) {
        // Returning before the super call means none of the base checks run for a binding marked
        // as a type or typeof import.
        return;
      }
    }

    super.visitES6ImportedBinding(importedBinding);
  }

  @Override
  public void visitTypeScriptIndexSignature(TypeScriptIndexSignature indexSignature) {
    // No super call here or in the next three visitors, so these signature and type parameter
    // nodes get semantic highlighting and nothing else.
    JSSemanticHighlightingUtil.highlight(indexSignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptPropertySignature(TypeScriptPropertySignature propertySignature) {
    JSSemanticHighlightingUtil.highlight(propertySignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptFunctionSignature(TypeScriptFunctionSignature functionSignature) {
    JSSemanticHighlightingUtil.highlight(functionSignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptTypeParameter(TypeScriptTypeParameter typeParameter) {
    JSSemanticHighlightingUtil.highlight(typeParameter, myHighlighter, myHolder);
  }

  @Override
  public void visitJSAttributeList(final JSAttributeList attributeList) {
    // The base checks on the attribute list run first; the declare modifier is highlighted as a
    // keyword only when it is present.
    super.visitJSAttributeList(attributeList);
    final PsiElement declare = attributeList.findModifierElement(JSAttributeList.ModifierType.DECLARE);

    if (declare != null) {
      JSSemanticHighlightingUtil.highlightKeyword(declare.getNode(), myHolder);
    }
  }

  @Override
  public void visitTypeScriptModule(final TypeScriptModule module) {
    super.visitTypeScriptModule(module);
    // findChildByType looks only at direct children and returns the first child whose type is in
    // the MODULES set, or null if there is none.
    ASTNode node = module.getNode().findChildByType(JSKeywordSets.MODULES);

    if (node != null) {
      JSSemanticHighlightingUtil.highlightKeyword(node, myHolder);
    }
  }

  @Override
  public void visitTypeScriptTypeAlias(final TypeScriptTypeAlias typeAlias) {
    super.visitTypeScriptTypeAlias(typeAlias);
    ASTNode node = typeAlias.getNode().findChildByType(JSTokenTypes.TYPE_KEYWORD);

    if (node != null) {
      JSSemanticHighlightingUtil.highlightKeyword(node, myHolder);
    }
  }

  @Override
  protected Annotation reportUnresolvedRefProblem(@Nullable ProblemHighlightType unresolveReferenceHighlightType,
                                                  @Nullable List<LocalQuickFix> quickFixes,
                                                  @NotNull PsiElement referenceNameElement,
                                                  @NotNull String message,
                                                  @Nullable String inspectionId) {
    // The caller's highlight type is discarded and null is passed in its place, while the quick
    // fixes, element, message and inspection id go through unchanged.
    return super.reportUnresolvedRefProblem(null, quickFixes, referenceNameElement, message, inspectionId);
  }

  @Override
  public void visitES6ImportDeclaration(final ES6ImportDeclaration importDeclaration) {
    super.visitES6ImportDeclaration(importDeclaration);
    final ASTNode node = importDeclaration.getNode();
    // Only a type keyword that is a direct child of the import declaration is highlighted; a
    // declaration without one gets just the base handling.
    final ASTNode typeNode = node.findChildByType(JSTokenTypes.TYPE_KEYWORD);

    if (typeNode != null) {
      JSSemanticHighlightingUtil.highlightKeyword(typeNode, myHolder);
    }
  }

  @Override
  public void visitTypeScriptSingleType(final TypeScriptSingleType singleType) {
    super.visitTypeScriptSingleType(singleType);
    // An any keyword that is a direct child of the single type is highlighted as a keyword after
    // the base checks.
    final ASTNode node = singleType.getNode().findChildByType(JSTokenTypes.ANY_KEYWORD);

    if (node != null) JSSemanticHighlightingUtil.highlightKeyword(node, myHolder);
  }
}
