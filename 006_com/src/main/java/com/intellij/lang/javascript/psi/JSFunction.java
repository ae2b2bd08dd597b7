package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;

/** A function declaration or expression, method, getter or setter. */
public interface JSFunction extends JSQualifiedNamedElement, JSFunctionItem, JSAttributeListOwner, JSExecutionScope, JSSourceElement,
                                    com.intellij.psi.StubBasedPsiElement<com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase> {
  JSFunction[] EMPTY_ARRAY = new JSFunction[0];

  /** What a function is: a plain function, a constructor, an accessor or a decorator. */
  enum FunctionKind {
    SIMPLE, CONSTRUCTOR, GETTER, SETTER, DECORATOR
  }

  FunctionKind getKind();

  /** The name token, or null for an anonymous function. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getNameIdentifier() {
    com.intellij.lang.ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  JSParameterList getParameterList();

  /** The parameters declared in the parameter list. */
  JSParameter[] getParameterVariables();

  /** The declared return type, or null. */
  @org.jetbrains.annotations.Nullable
  com.intellij.psi.PsiElement getReturnTypeElement();

  /** True for an async function. */
  boolean isAsync();

  /** True for a generator function ({@code function*}). */
  boolean isGenerator();

  /** The statements of the body: its block, or none where the function has no block. */
  default JSSourceElement @org.jetbrains.annotations.NotNull [] getBody() {
    JSBlockStatement block = getBlock();
    return block != null ? new JSSourceElement[]{block} : new JSSourceElement[0];
  }

  /** The body block, null for a function without one (an arrow function with an expression body, a signature). */
  @org.jetbrains.annotations.Nullable
  default JSBlockStatement getBlock() {
    return com.intellij.psi.util.PsiTreeUtil.getChildOfType(this, JSBlockStatement.class);
  }

  /** True for an arrow function, (a) => a; declarations and methods never are. */
  default boolean isArrowFunction() {
    return false;
  }

  /** True for a function expression called right where it stands; declarations never are. */
  default boolean isAnonymousFunctionCall() {
    return false;
  }

  /** True where the function uses this: in its own body, or in arrow functions inside it that share its this. */
  default boolean isReferencesThis() {
    com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase stub = getStub();
    if (stub != null) return stub.isReferencesThis();
    for (JSThisExpression thisExpression : com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(this, JSThisExpression.class)) {
      JSFunction owner = com.intellij.psi.util.PsiTreeUtil.getParentOfType(thisExpression, JSFunction.class);
      while (owner != null && owner != this && owner.isArrowFunction()) {
        owner = com.intellij.psi.util.PsiTreeUtil.getParentOfType(owner, JSFunction.class);
      }
      if (owner == this) return true;
    }
    return false;
  }

  /** True for a constructor written to be called without new as well; the stub records it, none without one. */
  default boolean constructorCanBeInvokedWithoutNew() {
    com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase stub = getStub();
    return stub != null && stub.constructorCanBeInvokedWithoutNew();
  }

  /** True where the source writes the return type. */
  default boolean hasExplicitlyDeclaredReturnType() {
    return getReturnTypeElement() != null;
  }

  default boolean isConstructor() {
    return getKind() == FunctionKind.CONSTRUCTOR;
  }
}
