/*
 * Models a type defined as the type of an expression that is located by a text range in a file,
 * and evaluates that expression lazily. evaluateType serves a cached result when it is up to date.
 * Otherwise evaluateTypeInRange finds the expression, and processElement gets its type under an
 * evaluation guard. Nested typeof types inside that result are expanded recursively, sharing one
 * set of visited expressions to stop cycles. The result is widened to its apparent type unless
 * widening is prohibited or the source is a const TypeScript variable, and object-literal
 * freshness is removed.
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
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * type from which we can get "real" type, e.g. class, function or variable
 */
public class JSTypeofTypeImpl extends JSEvaluableTypeBase {

  /**
   * When true, the evaluated type is kept as it is instead of being widened, and the serialized
   * form gets a "!" postfix.
   */
  private final boolean myProhibitWidening;

  @NotNull
  @Override
  public String getTypeId() {
    return "#typeof#" + hashCode();
  }

  @NotNull
  private static JSType evaluateApparentTypeRemovingFreshness(@NotNull JSTypeofTypeImpl typeofType, boolean prohibitWidening) {
    // A fresh set per evaluation, so cycle detection starts empty each time.
    final JSType evaluatedTypeInRange = typeofType.evaluateTypeInRange(typeofType.myRange, new THashSet<>());
    PsiElement sourceElement = typeofType.getSource().getSourceElement();
    // Widening is skipped for const TypeScript variables or when it is prohibited; otherwise the
    // type becomes its apparent type and enum literals are expanded.
    final JSType apparentType = sourceElement instanceof TypeScriptVariable && ((JSVariable)sourceElement).isConst() || prohibitWidening
                                ? evaluatedTypeInRange
                                : JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.getApparentType(evaluatedTypeInRange));
    return apparentType instanceof JSFreshObjectLiteralType ? ((JSFreshObjectLiteralType)apparentType).removeFreshness() : apparentType;
  }

  private final @NotNull Segment myRange;
  private final @NotNull CachedValue<JSType> myCachedValue;

  public JSTypeofTypeImpl(@NotNull final JSExpression expression, @NotNull final JSTypeSource source, boolean prohibitWidening) {
    this(expression.getTextRange(), expression.getContainingFile(), source, prohibitWidening);
  }

  public JSTypeofTypeImpl(@NotNull final JSExpression expression, @NotNull final JSTypeSource source) {
    this(expression.getTextRange(), expression.getContainingFile(), source);
  }

  public JSTypeofTypeImpl(@NotNull Segment range, @NotNull PsiFile file, @NotNull final JSTypeSource source) {
    this(range,file, source,false);
  }

  protected JSTypeofTypeImpl(@NotNull final Segment range, @NotNull final PsiFile file, @NotNull final JSTypeSource source, boolean prohibitWidening) {
    super(source);
    myRange = range;
    myProhibitWidening = prohibitWidening;

    // The cached value depends on JSTypeUtils' type invalidation dependency, so it is recomputed
    // after that dependency changes.
    myCachedValue = CachedValuesManager.getManager(file.getProject()).createCachedValue(() -> {
      JSType type = evaluateApparentTypeRemovingFreshness(this, isProhibitWidening());
      return CachedValueProvider.Result.create(type, JSTypeUtils.getTypeInvalidationDependency());
    }, false);
  }

  @Override
  @Nullable
  public Segment getSegment() {
    return myRange;
  }

  protected final boolean isProhibitWidening() {
    return myProhibitWidening;
  }

  @Override
  protected final String getPrefix() {
    return "#typeof";
  }

  @Override
  protected final String getPostfix() {
    return myProhibitWidening ? "!" : "";
  }


  @NotNull
  @Override
  public JSType evaluateType() {
    PsiElement element = getSource().getSourceElement();
    // An up-to-date cache is returned before any check on the source element or the range.
    if (myCachedValue.hasUpToDateValue()) {
      return myCachedValue.getValue();
    }
    // With a source element, the cache is filled only when an expression exists at the range and
    // JSTypeEvaluator allows evaluating its type; otherwise the result is the non-strict any type,
    // and it is not cached.
    if (element != null) {
      PsiElement toProcess = findElementToProcess(myRange);
      if (toProcess != null && JSTypeEvaluator.canEvaluateTypeOfType(toProcess)) {
        return myCachedValue.getValue();
      }
      else {
        return JSAnyType.get(getScope(), false);
      }
    }
    // Without a source element the type is computed afresh on each call, bypassing the cache.
    return evaluateApparentTypeRemovingFreshness(this, myProhibitWidening);
  }

  @NotNull
  protected JSType evaluateTypeInRange(@Nullable Segment range, @Nullable Set<PsiElement> expandedElements) {
    final JSType defaultType = JSAnyType.get(getScope(), false);
    final PsiElement toProcess = findElementToProcess(range);
    if (toProcess == null) {
      return defaultType;
    }
    return processElement(toProcess, defaultType, expandedElements);
  }

  @Override
  protected boolean isElementAcceptable(@NotNull PsiElement element) {
    return element instanceof JSExpression;
  }

  @Override
  @NotNull
  protected JSType processElement(@NotNull PsiElement psiElement, @NotNull JSType defaultType, @Nullable Set<PsiElement> expandedElements) {
    JSExpression element = (JSExpression)psiElement;

    // A null set disables cycle detection. Otherwise an expression seen again returns the default
    // type, which ends a typeof that refers back to itself.
    if (expandedElements != null) {
      if (expandedElements.contains(element)) {
        return defaultType;
      }

      expandedElements.add(element);
    }

    Ref<JSType> exprTypeRef = Ref.create(null);
    JSTypeEvaluator.processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE, e -> exprTypeRef.set(JSResolveUtil.getExpressionJSType(e)));
    JSType exprType = exprTypeRef.get();
    if (exprType != null) {
      JSTypeSource exprTypeSource = exprType.getSource();
      // The copy is strict only if both this type's source and the expression type's source are
      // strict.
      final boolean isStrict = getSource().isStrict() && exprTypeSource.isStrict();
      exprType = JSTypeUtils.copyWithStrict(exprType, isStrict);
      // Nested typeof types are replaced by their own evaluation over their own range, passing the
      // same set so cycles across them are also caught.
      exprType = exprType.transformTypeHierarchy(t -> {
        if (t instanceof JSTypeofTypeImpl) {
          return ((JSTypeofTypeImpl)t).evaluateTypeInRange(((JSTypeofTypeImpl)t).getRange(), expandedElements);
        }
        return t;
      });
    }
    return exprType != null ? exprType : defaultType;
  }

  @NotNull
  protected final Segment getRange() {
    return myRange;
  }

  @NotNull
  @Override
  protected final JSTypeofTypeImpl copyWithNewSource(@NotNull final JSTypeSource source) {
    // The new instance keeps the range and widening flag but takes the new source; the scope file
    // is needed to build its cached value.
    PsiFile scope = getSource().getScope();
    assert scope != null;
    final JSTypeofTypeImpl jsAbstractTypeofType = new JSTypeofTypeImpl(myRange, scope, source, myProhibitWidening);
    return jsAbstractTypeofType;
  }

  @Override
  protected boolean isEquivalentCommon(@Nullable JSType rOperand, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Always false, so this check never treats a typeof type as equivalent to another type.
    return false;
  }
}
