/*
 * Stands for the expected type of one argument of a call-like expression, identified by argument
 * index and expectation kind and evaluated lazily. The call is found again from its stored text
 * range. When the element there is a call-like expression, ExpectedTypeEvaluator computes the
 * type; otherwise the result is the any type. evaluateType falls back to any when it gets null,
 * and substituteCompletely falls back to any when substitution leaves this object unchanged.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionParameterExpectedTypeImpl extends JSEvaluableTypeBase implements JSTypeWithIncompleteSubstitution, JSEvaluableOnlyType {
  private final int myIndex;
  private final JSExpectedTypeKind myKind;

  public JSFunctionParameterExpectedTypeImpl(@NotNull final JSCallLikeExpression expression, final int index, @NotNull final JSExpectedTypeKind kind) {
    // The type source is built from the expression, and its text range is kept so the expression
    // can be located again later.
    this(JSTypeSourceFactory.createTypeSource(expression, true), expression.getTextRange(), index, kind);
  }

  JSFunctionParameterExpectedTypeImpl(@NotNull final JSTypeSource source,
                                      @NotNull final Segment range, final int index, final JSExpectedTypeKind kind) {
    super(source, range);
    myIndex = index;
    myKind = kind;
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    final JSType type = substitute();
    // If substitution returns this same placeholder, report the any type instead of leaving it
    // unresolved.
    return type == this ? JSAnyType.get(getSource()) : type;
  }

  @Override
  public JSType substituteImpl(@NotNull final JSTypeSubstitutionContext context) {
    final PsiElement toProcess = findElementToProcess(myRange);
    // Whatever now sits at the stored range may not be a call-like expression, and in that case
    // the result is the any type.
    if (!(toProcess instanceof JSCallLikeExpression)) return JSAnyType.get(getSource());

    return ExpectedTypeEvaluator.handleFunctionCallType((JSCallLikeExpression)toProcess, myIndex, myKind);
  }

  @Override
  public JSType evaluateType() {
    // A new substitution context is created on every call, so nothing is carried over between
    // evaluations.
    final JSType type = substituteImpl(new JSTypeSubstitutionContextImpl());
    return type == null ? JSAnyType.get(getSource()) : type;
  }

  @Override
  @NotNull
  protected JSType processElement(@NotNull PsiElement element, @NotNull JSType previousType, @Nullable Set<PsiElement> processedElements) {
    final JSType type = ExpectedTypeEvaluator.handleFunctionCallType((JSCallLikeExpression)element, myIndex, myKind);
    // A null from the evaluator keeps the type accumulated so far instead of discarding it.
    return type == null ? previousType : type;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Index and kind are added to the base hash input, so different arguments of the same call
    // give different hash inputs.
    return Objects.hash(super.resolvedHashCodeImpl(), myIndex, myKind);
  }

  @Override
  protected boolean isElementAcceptable(@NotNull final PsiElement element) {
    return element instanceof JSCallLikeExpression;
  }

  @Override
  protected String getPrefix() {
    return "#cfparam";
  }

  @Override
  protected String getPostfix() {
    return "";
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    final PsiFile scope = getSource().getScope();
    assert scope != null;
    // Only the source is replaced; the stored range, index and kind carry over unchanged.
    return new JSFunctionParameterExpectedTypeImpl(source, myRange,
                                                   myIndex, myKind);
  }
}
