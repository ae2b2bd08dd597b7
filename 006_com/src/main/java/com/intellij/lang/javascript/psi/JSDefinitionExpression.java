package com.intellij.lang.javascript.psi;

/** The left side of an assignment that defines a name. */
public interface JSDefinitionExpression extends JSExpression, com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement, JSImplicitElementProvider,
                                                JSInitializerOwner {
  /** The expression defined (a reference, an indexed access, a destructuring pattern). */
  JSExpression getExpression();

  /** The dotted name defined, or null. */
  String getQualifiedName();

  /** The value assigned, or null. */
  JSExpression getInitializer();

  /** The value assigned, taken from the stub where there is one, or null. */
  default JSExpression getInitializerOrStub() {
    return getInitializer();
  }

  /** The type the definition declares or is given, or null. */
  @org.jetbrains.annotations.Nullable
  JSType getJSType();

  /** The type a doc comment declares for the definition, or null. */
  @org.jetbrains.annotations.Nullable
  JSType getTypeFromComment();

  /** The name the assigned value refers to where the value is a plain reference, otherwise null. */
  String getInitializerReference();

  /** The function expression assigned, unless it is called at once; otherwise null. */
  @org.jetbrains.annotations.Nullable
  JSFunctionExpression tryGetFunctionExpressionInitializer();

  /** The name element of the defined reference, or null. */
  @org.jetbrains.annotations.Nullable
  com.intellij.psi.PsiElement getNameIdentifier();

  /** Whether the assignment declares the name rather than only setting it. */
  boolean isDeclaration();
}
