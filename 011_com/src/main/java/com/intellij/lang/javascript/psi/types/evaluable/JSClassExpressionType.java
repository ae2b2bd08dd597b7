/*
 * Types a class expression by the expression itself together with a type context, so the same
 * class can stand for different contexts. The public constructor derives the type source from the
 * expression, and every copy keeps the expression while swapping either the context or the source.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a class expression, as a namespace in a static or instance context.
 */
public final class JSClassExpressionType extends JSStubBasedExpressionType implements JSNamespace {
  /**
   * The class expression this type stays bound to; both copy methods pass it on unchanged.
   */
  private final @NotNull JSClassExpression myClassExpression;
  private final @NotNull JSTypeContext myTypeContext;

  public JSClassExpressionType(@NotNull JSClassExpression classExpression, @NotNull JSTypeContext typeContext) {
    // Builds the source from the expression itself. The private constructor also serves the copies
    // that reuse an existing source.
    this(classExpression, typeContext, JSTypeSourceFactory.createTypeSource(classExpression, true));
  }

  private JSClassExpressionType(@NotNull JSClassExpression classExpression, @NotNull JSTypeContext typeContext, @NotNull JSTypeSource source) {
    // The super constructor takes a StubBasedPsiElement, so the class expression must be one;
    // otherwise the cast throws ClassCastException.
    super((StubBasedPsiElement<?>)classExpression, source);
    myClassExpression = classExpression;
    myTypeContext = typeContext;
  }

  @Override
  public @Nullable JSClassExpression findAssociatedExpression() {
    return myClassExpression;
  }

  @Override
  public @NotNull JSTypeContext getTypeContext() {
    return myTypeContext;
  }

  @Override
  public @NotNull JSNamespace copyWithTypeContext(@NotNull JSTypeContext typeContext) {
    // Returns this when the context is already the same one, so no object is made. A different
    // context yields a new type with the same expression and source.
    return typeContext == myTypeContext ? this : new JSClassExpressionType(myClassExpression, typeContext, getSource());
  }

  @Override
  protected @NotNull JSClassExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps the expression and the context, and replaces only the source.
    return new JSClassExpressionType(myClassExpression, myTypeContext, source);
  }
}
