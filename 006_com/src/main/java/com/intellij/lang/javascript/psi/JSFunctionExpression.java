package com.intellij.lang.javascript.psi;

/** A function used as an expression, an arrow function included. */
public interface JSFunctionExpression extends JSFunction, JSExpression {
  /** An arrow function whose body is an expression, not a block. */
  boolean isShorthandArrowFunction();

  /** A function expression called where it stands: {@code (function() {...})()}. */
  boolean isAnonymousFunctionCall();

  /** The name written in the function expression itself ({@code function foo() {}}), or null. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getOwnNameIdentifier() {
    com.intellij.lang.ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  /** The declaration the function expression is the value of ({@code var f = function() {}}), or null. */
  default @org.jetbrains.annotations.Nullable com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement getElementAssignedTo() {
    com.intellij.psi.PsiElement parent = getParent();
    return parent instanceof com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement &&
           parent instanceof JSInitializerOwner && ((JSInitializerOwner)parent).getInitializer() == this
           ? (com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement)parent : null;
  }
}
