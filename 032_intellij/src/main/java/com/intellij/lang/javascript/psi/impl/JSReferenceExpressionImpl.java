package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiQualifiedReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A name used as an expression ({@code a}, {@code a.b}): the element is its own reference, resolved by the dialect's resolver.
 */
public class JSReferenceExpressionImpl extends JSExpressionImpl implements JSReferenceExpression, PsiPolyVariantReference, PsiQualifiedReference {
  public JSReferenceExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The qualifier node (the expression before the dot) of a reference expression node. */
  @Nullable
  public static ASTNode getQualifierNode(@NotNull ASTNode referenceNode) {
    return referenceNode.findChildByType(JSElementTypes.EXPRESSIONS);
  }

  /** The name token of a reference expression node: its last child, unless that is the qualifier. */
  @Nullable
  public static ASTNode getNameElement(@NotNull ASTNode referenceNode) {
    ASTNode last = referenceNode.getLastChildNode();
    return last == null || JSElementTypes.EXPRESSIONS.contains(last.getElementType()) ? null : last;
  }

  /** A reference with no qualifier or qualified by {@code this} looks for local declarations first. */
  public static boolean isLocalResolveQualifier(@Nullable JSExpression qualifier) {
    return qualifier == null || qualifier instanceof JSThisExpression;
  }

  /**
   * Offers the declarations of the scopes around the place, innermost first, to the processor, up to (not including)
   * {@code stopAt}, with the processor's members off (a class member is no name in scope); a place qualified by {@code this}
   * is offered the members of the class that {@code this} stands for (none outside a class), another qualified place none.
   * False if the processor stopped the walk.
   */
  public static boolean doProcessLocalDeclarations(@NotNull PsiElement place, @Nullable JSExpression qualifier,
                                                   @NotNull ResolveProcessor processor, boolean skipDeclarationsInPlace,
                                                   boolean includeDefinitions, @Nullable PsiElement stopAt) {
    if (!isLocalResolveQualifier(qualifier)) return true;
    if (qualifier instanceof JSThisExpression) {
      PsiElement jsClass = JSContextResolver.findContextElement((JSThisExpression)qualifier);
      return !(jsClass instanceof JSClass) || jsClass.processDeclarations(processor, ResolveState.initial(), jsClass, place);
    }
    final boolean saveToProcessMembers = processor.isToProcessMembers();
    processor.setToProcessMembers(false);
    try {
      PsiElement lastParent = skipDeclarationsInPlace ? place : null;
      for (PsiElement scope = skipDeclarationsInPlace ? place.getContext() : place; scope != null && scope != stopAt;
           lastParent = scope, scope = scope.getContext()) {
        if (!scope.processDeclarations(processor, ResolveState.initial(), lastParent, place)) return false;
      }
      return true;
    }
    finally {
      processor.setToProcessMembers(saveToProcessMembers);
    }
  }

  @Nullable
  @Override
  public JSExpression getQualifier() {
    ASTNode qualifier = getQualifierNode(getNode());
    return qualifier == null ? null : (JSExpression)qualifier.getPsi();
  }

  /** The qualifier resolution starts from. */
  @Nullable
  public JSExpression getResolveQualifier() {
    return getQualifier();
  }

  @Nullable
  @Override
  public String getReferenceName() {
    ASTNode name = getNameElement(getNode());
    return name == null ? null : name.getText();
  }

  @Nullable
  public PsiElement getReferenceNameElement() {
    ASTNode name = getNameElement(getNode());
    return name == null ? null : name.getPsi();
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return this;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    ASTNode name = getNameElement(getNode());
    if (name == null) return new TextRange(0, getTextLength());
    int start = name.getStartOffset() - getNode().getStartOffset();
    return new TextRange(start, start + name.getTextLength());
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    String text = getText();
    return text == null ? "" : text;
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 ? results[0].getElement() : null;
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return JSDialectSpecificHandlersFactory.forElement(this).createReferenceExpressionResolver(this, incompleteCode)
      .resolve(this, incompleteCode);
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    for (ResolveResult result : multiResolve(false)) {
      PsiElement target = result.getElement();
      if (target == element || target != null && target.isEquivalentTo(element)) return true;
      // the class named in a `new` resolves to the constructor it calls, and is used there as well
      if (getParent() instanceof JSNewExpression && target instanceof JSFunction && ((JSFunction)target).isConstructor() &&
          JSResolveUtil.findParent(target) == element) return true;
    }
    return false;
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    return handleElementRenameInternal(newElementName);
  }

  /** Puts an identifier with the new name in place of the name token. */
  public PsiElement handleElementRenameInternal(@NotNull String newElementName) throws IncorrectOperationException {
    ASTNode name = getNameElement(getNode());
    ASTNode newName = JSChangeUtil.createNameIdentifier(getProject(), newElementName, getLanguage());
    if (name != null && newName != null) getNode().replaceChild(name, newName);
    return this;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSReferenceExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
