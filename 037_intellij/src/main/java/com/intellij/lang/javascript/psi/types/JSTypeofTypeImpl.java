/*
 * Represents a typeof type whose value is worked out lazily from the JS expression found in a
 * stored text range of a file. Evaluation finds the element in that range and resolves its
 * expression type. Nested typeof types are unwrapped while visited expressions are tracked to stop
 * cycles. The type is then widened to its apparent type unless the source is a const TypeScript
 * variable or widening is prohibited, and object-literal freshness is stripped. Each instance
 * caches its result against the shared type-invalidation dependency, and evaluateType reads that
 * cache first, otherwise evaluating only under an evaluation guard.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeofTypeImpl extends JSEvaluableTypeBase {
  private final boolean myProhibitWidening;
  @NotNull
  private final com.intellij.openapi.util.Segment myRange;
  @NotNull
  private final CachedValue<JSType> myCachedValue;

  @NotNull
  private static JSType evaluateApparentTypeRemovingFreshness(@NotNull JSTypeofTypeImpl typeofType, boolean prohibitWidening) {
    // A fresh set per evaluation starts cycle tracking from empty, so visited expressions from
    // earlier evaluations never suppress this one.
    JSType type = typeofType.evaluateTypeInRange(typeofType.myRange, new THashSet<>());
    PsiElement e = typeofType.getSource().getSourceElement();
    // Since && binds tighter than ||, widening is skipped when the source is a const TypeScript
    // variable or when prohibitWidening is set, whichever holds.
    if (e instanceof TypeScriptVariable && ((JSVariable)e).isConst() || prohibitWidening) {
      // const TypeScript variables and non-widening types keep their exact type
    } else {
      type = JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.getApparentType(type));
    }
    // Freshness is removed on both branches, so even a non-widened object literal type comes back
    // without it.
    if (type instanceof JSFreshObjectLiteralType) {
      type = ((JSFreshObjectLiteralType)type).removeFreshness();
    }
    return type;
  }

  public JSTypeofTypeImpl(@NotNull JSExpression expression, @NotNull JSTypeSource source, boolean prohibitWidening) {
    this(expression.getTextRange(), expression.getContainingFile(), source, prohibitWidening);
  }

  public JSTypeofTypeImpl(@NotNull JSExpression expression, @NotNull JSTypeSource source) {
    this(expression.getTextRange(), expression.getContainingFile(), source);
  }

  public JSTypeofTypeImpl(@NotNull com.intellij.openapi.util.Segment range,
                          @NotNull PsiFile file,
                          @NotNull JSTypeSource source) {
    this(range, file, source, false);
  }

  protected JSTypeofTypeImpl(@NotNull Segment range,
                             @NotNull PsiFile file,
                             @NotNull JSTypeSource source,
                             boolean prohibitWidening) {
    super(source);
    myRange = range;
    myProhibitWidening = prohibitWidening;
    final CachedValuesManager cacheManager = CachedValuesManager.getManager(file.getProject());
    // The provider reads isProhibitWidening from this instance, and the result is recomputed once
    // the type-invalidation dependency changes.
    myCachedValue = cacheManager.createCachedValue(() -> {
      final JSType typeInRange = evaluateApparentTypeRemovingFreshness(this, isProhibitWidening());
      return new CachedValueProvider.Result<>(typeInRange, JSTypeUtils.getTypeInvalidationDependency());
    }, false);
  }

  @NotNull
  @Override
  protected int resolvedHashCodeImpl() {
    final JSTypeSource source = getSource();
    PsiElement sourceElement = source.getSourceElement();
    // A missing or invalid source element yields no file, and the path then falls back to this
    // object's own hashCode string.
    VirtualFile vf = sourceElement != null && sourceElement.isValid() ? PsiUtilCore.getVirtualFile(sourceElement) : null;
    String path = vf == null ? String.valueOf(this.hashCode()) : vf.getPath();
    return Objects.hash(getClass(), path, myRange.hashCode());
  }

  @Nullable
  @Override
  public Segment getSegment() {
    return myRange;
  }

  public final boolean isProhibitWidening() {
    return myProhibitWidening;
  }

  @Override
  protected final String getPrefix() {
    return "#typeof";
  }

  @Override
  protected final String getPostfix() {
    // The "!" suffix marks non-widening instances in the text form, so "#typeof" plus the range
    // text differs between the two modes.
    return myProhibitWidening? "!" : "";
  }

  @NotNull
  @Override
  public JSType evaluateType() {
    PsiElement expression = getSource().getSourceElement();
    // An up-to-date cached value is returned without entering the evaluation guard.
    if (myCachedValue.hasUpToDateValue()) return myCachedValue.getValue();

    if (expression != null) {
      PsiElement elementToProcess = findElementToProcess(myRange);
      if (elementToProcess != null) {
        // The guard refuses re-entrant evaluation of the same element at the TYPEOF_TYPE place.
        // When it refuses, or no element is found, the result is the non-strict any type.
        if (JSTypeEvaluator.canProcessWithEvaluationGuard(
          elementToProcess, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE)) {
          return myCachedValue.getValue();
        }
      }
      return JSAnyType.get(getScope(), false);
    } else {
      // Without a source element there is no guard or cache, and the type is computed directly
      // every call.
      return evaluateApparentTypeRemovingFreshness(this, myProhibitWidening);
    }
  }

  @NotNull
  protected JSType evaluateTypeInRange(@Nullable Segment range, @Nullable Set<PsiElement> expandedElements) {
    JSType type = JSAnyType.get(getScope(), false);
    PsiElement elementToProcess = findElementToProcess(range);

    // If no acceptable element lies in the range, the result is the any type.
    if (elementToProcess == null) return type;
    type = processElement(elementToProcess, type, expandedElements);
    return type;
  }

  @Override
  protected boolean isElementAcceptable(@NotNull PsiElement element) {
    return element instanceof JSExpression;
  }

  @NotNull
  @Override
  protected JSType processElement(@NotNull PsiElement e,
                                  @NotNull JSType type,
                                  @Nullable Set<PsiElement> expandedElements) {
    JSExpression expression = (JSExpression)e;
    if (expandedElements != null) {
      // A repeated expression returns the incoming type unchanged, so typeof a resolving to typeof
      // b resolving back to a stops instead of looping.
      if (expandedElements.contains(expression)) return type;
      expandedElements.add(expression);
    }
    JSType resolvedType = JSResolveUtil.getExpressionJSType(
      expression,
      JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE);

    if (resolvedType != null) {
      JSTypeSource expressionStrictSource = resolvedType.getSource();
      // The result is strict only when both this type's source and the resolved type's source are
      // strict.
      final boolean isStrict = getSource().isStrict() && expressionStrictSource.isStrict();

      if (resolvedType instanceof JSTypeofTypeImpl) {
        final JSTypeofTypeImpl el = (JSTypeofTypeImpl)resolvedType;
        // Nested typeof types are unwrapped through their raw range evaluation with the same
        // visited set, which skips their own widening and freshness step.
        resolvedType = el.evaluateTypeInRange(el.getRange(), expandedElements);
      }
      resolvedType = JSTypeUtils.copyWithStrict(resolvedType, isStrict);
    }
    // When the expression has no resolvable type, the any type passed in is kept.
    return resolvedType != null ? resolvedType : type;
  }

  @NotNull
  protected final com.intellij.openapi.util.Segment getRange() {
    return myRange;
  }

  @Override
  @NotNull
  protected final JSTypeofTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    PsiFile scope = getSource().getScope();
    // Copies need the source's scope file to rebuild the cached value.
    assert scope != null;
    return new JSTypeofTypeImpl(myRange, scope, source, myProhibitWidening);
  }

  public JSTypeofTypeImpl copyAllowingWidening() {
    PsiFile scope = getSource().getScope();
    assert scope != null;
    // Keeps the same range and source, and only turns prohibitWidening off.
    return new JSTypeofTypeImpl(myRange, scope, getSource(), false);
  }

  @Override
  protected boolean isEquivalentCommon(@Nullable JSType rOperand, @Nullable ProcessingContext context, boolean allowResolve) {
    // Always false, so this common check never treats two typeof types as equivalent, even with
    // equal ranges.
    return false;
  }
}
