/*
 * Represents a type written as typeof of an expression, holding only a smart pointer to that
 * expression's text range in its file and resolving it lazily. evaluateType finds the expression
 * inside the range, asks the resolver for its type under a TYPEOF_TYPE evaluation guard and
 * returns the apparent type. The result is cached on this instance when the source has a source
 * element and computed afresh otherwise. Any typeof types nested in the result are expanded in
 * turn, sharing one set of visited expressions so that a cycle falls back to the any type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiFileRange;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeofTypeImpl extends JSEvaluableTypeBase {

  /**
   * Key under which the evaluated type is cached on each instance; the provider below computes it.
   */
  private static final Key<ParameterizedCachedValue<JSType, JSTypeofTypeImpl>> CACHED_VALUE_KEY = Key.create("js.typeoftype.evaluated");
  private final static ParameterizedCachedValueProvider<JSType, JSTypeofTypeImpl> CACHED_VALUE_PROVIDER =
    new ParameterizedCachedValueProvider<JSType, JSTypeofTypeImpl>() {
      @Override
      @Nullable
      public CachedValueProvider.Result<JSType> compute(final JSTypeofTypeImpl type) {
        // Starts each cached computation with a fresh visited set, and the result is dropped
        // whenever the type invalidation dependency changes.
        @SuppressWarnings("unchecked")
        JSType result = JSTypeUtils.getApparentType(type.evaluateTypeInRange(type.myRange.getRange(), new THashSet<PsiElement>()));
        return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
      }
    };

  public JSTypeofTypeImpl(@NotNull final JSExpression expression, @NotNull final JSTypeSource source) {
    this(expression.getTextRange(), expression.getContainingFile(), source);
  }

  public JSTypeofTypeImpl(@NotNull final TextRange range, @NotNull final PsiFile file, @NotNull final JSTypeSource source) {
    super(source);
    // A smart range pointer follows the expression's text through edits, so the type still finds
    // it after the file changes.
    myRange = SmartPointerManager.getInstance(file.getProject()).createSmartPsiFileRangePointer(file, range);
  }

  /**
   * Shares the existing pointer rather than creating a new one; copyWithNewSource relies on it to
   * keep the same range.
   */
  private JSTypeofTypeImpl(@NotNull SmartPsiFileRange range, JSTypeSource source) {
    super(source);
    myRange = range;
  }

  @Override
  public Segment getSegment() {
    return myRange.getRange();
  }

  @Override
  protected final String getPrefix() {
    return "#typeof";
  }

  @NotNull
  @Override
  public JSType evaluateType() {
    final PsiElement anchorElement = getSource().getSourceElement();

    if (anchorElement != null) {
      // The guard is checked before the cache is touched, so a nested evaluation of the same
      // expression at this place yields the any type and is never stored as the cached value.
      final PsiElement toProcess = findElementToProcess(myRange.getRange());
      boolean canProcess = toProcess != null &&
                           JSTypeEvaluator.canProcessWithEvaluationGuard(toProcess, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE);

      if (canProcess) {
        JSType parameterizedCachedValue = CachedValuesManager.getManager(anchorElement.getProject())
          .getParameterizedCachedValue(this, CACHED_VALUE_KEY, CACHED_VALUE_PROVIDER, false, this);
        return parameterizedCachedValue;
      }

      final JSAnyType anyType = JSAnyType.get(getScope(), false);
      return anyType;
    }

    // With no source element there is no project to reach the cache manager from, so the type is
    // evaluated on every call.
    JSType result = JSTypeUtils.getApparentType(evaluateTypeInRange(myRange.getRange(), new THashSet<PsiElement>()));
    return result;
  }

  @NotNull
  protected JSType evaluateTypeInRange(@Nullable Segment range, @Nullable Set<PsiElement> expandedElements) {
    // The any type is the fallback both when the range holds no acceptable expression and when
    // expansion revisits an expression.
    JSType defaultValue = JSAnyType.get(getScope(), false);

    PsiElement toProcess = findElementToProcess(range);
    if (toProcess == null) {
      return defaultValue;
    }

    JSType result = processElement(toProcess, defaultValue, expandedElements);
    return result;
  }

  @Override
  protected boolean isElementAcceptable(@NotNull final PsiElement element) {
    return element instanceof JSExpression;
  }

  @NotNull
  @Override
  protected JSType processElement(@NotNull final PsiElement psiElement, @NotNull final JSType defaultValue, @Nullable Set<PsiElement> expandedElements) {
    final JSExpression elementToProcess = (JSExpression)psiElement;
    // An expression already being expanded falls back to the default type to avoid endless recursion
    if (expandedElements != null) {
      if (expandedElements.contains(elementToProcess)) {
        return defaultValue;
      }
      // Expressions are never removed from the set, so one already visited anywhere in this
      // evaluation, not only on the current path, also gets the default.
      expandedElements.add(elementToProcess);
    }

    final Ref<JSType> exprTypeRef = Ref.create(null);

    JSTypeEvaluator.processWithEvaluationGuard(elementToProcess, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE, e -> {
      exprTypeRef.set(JSResolveUtil.getExpressionJSType(e));
    });
    JSType exprType = exprTypeRef.get();

    if (exprType != null) {
      JSTypeSource source = exprType.getSource();
      boolean explicitly;
      // The result counts as explicitly declared only when both sources are; for example, an
      // explicitly declared typeof over an inferred expression type yields false.
      explicitly = getSource().isExplicitlyDeclared() && source.isExplicitlyDeclared();
      exprType = JSTypeUtils.copyWithExplicitlyDeclared(exprType, explicitly);

      // Replaces each nested typeof type with its own evaluation, passing the same visited set so
      // that a chain that leads back to an earlier expression stops there.
      exprType = exprType.transformTypeHierarchy(type -> {
        if (type instanceof JSTypeofTypeImpl) {
          final JSTypeofTypeImpl typeofType = (JSTypeofTypeImpl)type;
          return typeofType.evaluateTypeInRange(typeofType.getRange().getRange(), expandedElements);
        }
        else {
          return type;
        }
      });
    }

    JSType result = exprType != null ? exprType : defaultValue;
    return result;
  }

  @NotNull private final SmartPsiFileRange myRange;

  @NotNull
  public SmartPsiFileRange getRange() {
    SmartPsiFileRange range = myRange;
    return range;
  }

  @NotNull
  @Override
  protected JSTypeofTypeImpl copyWithNewSource(@NotNull final JSTypeSource source) {
    JSTypeofTypeImpl result = new JSTypeofTypeImpl(myRange, source);
    return result;
  }

  @Override
  protected boolean isEquivalentCommon(@Nullable final JSType rOperand, @Nullable final ProcessingContext context, final boolean strict) {
    // Reports no equivalence for any operand, including an identical typeof type.
    return false;
  }
}
