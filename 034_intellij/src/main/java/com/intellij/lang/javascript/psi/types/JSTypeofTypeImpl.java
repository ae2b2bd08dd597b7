/*
 * Represents the type of a `typeof` expression, naming the expression by its text range rather
 * than holding the element. The type is worked out lazily and cached per instance under CACHE_KEY.
 * Evaluation finds the expression in the range, checks it against the evaluation guard, and
 * resolves its type with strictness combined from both sources. It then widens to the apparent
 * type, unless the source is a const TypeScript variable or widening is off, and always removes
 * object-literal freshness. substitute may return this type itself when evaluation is not
 * possible, while evaluateType and substituteCompletely fall back to an any type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;

import gnu.trove.THashSet;

import java.text.CharacterIterator;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeofTypeImpl extends JSEvaluableTypeBase implements JSTypeWithWidening, JSTypeWithIncompleteSubstitution {
  /**
   * Key under which evaluateOrSelf caches the evaluated result on this instance.
   */
  private static final JSType.LocalTypeKey CACHE_KEY = JSType.createLocalTypeKey("jstypeoftype.cache.value");

  /**
   * When false, the evaluated type keeps the expression's exact type instead of its apparent type,
   * and the text gets a "!" postfix.
   */
  private final boolean myAllowWidening;

  public JSTypeofTypeImpl(@NotNull JSExpression expression, @NotNull JSTypeSource source, boolean allowWidening) {
    this(expression.getTextRange(), source, allowWidening);
  }

  public JSTypeofTypeImpl(@NotNull JSExpression expression, @NotNull JSTypeSource source) {
    this(expression.getTextRange(), source);
  }

  public JSTypeofTypeImpl(@NotNull Segment range, @NotNull JSTypeSource source) {
    this(range, source, true);
  }

  JSTypeofTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    // Read after the base data, matching the order serialize writes.
    myAllowWidening = JSTypeSerializer.readBoolean(inputStream);
  }

  JSTypeofTypeImpl(@NotNull Segment range, @NotNull JSTypeSource source, boolean allowWidening) {
    super(source, range);
    myAllowWidening = allowWidening;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myAllowWidening, outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    JSTypeSource source = getSource();
    PsiElement sourceElement = source.getSourceElement();
    // Hashes by file plus range offsets. A missing or invalid element, or one with no virtual
    // file, falls back to hashCode().
    VirtualFile sourceElementFile = sourceElement != null && sourceElement.isValid() ? PsiUtilCore.getVirtualFile(sourceElement) : null;
    int fileHc = sourceElementFile == null ? hashCode() : sourceElementFile.hashCode();
    return Objects.hash(getClass(), fileHc, myRange.getStartOffset(), myRange.getEndOffset(), myAllowWidening);
  }

  @Override
  protected final String getPrefix() {
    return "#typeof";
  }

  @Override
  protected final String getPostfix() {
    return myAllowWidening ? "" : "!";
  }

  @NotNull
  @Override
  public JSType evaluateType() {
    JSType result = evaluateOrSelf();
    // Getting this instance back means nothing could be evaluated, so it becomes a non-strict any
    // type for the source's language.
    return result == this ? JSAnyType.getWithLanguage(getSource().getLanguage(), false) : result;
  }

  @Nullable
  public JSExpression getNestedExpression() {
    // A source element that is already an expression is used directly, otherwise the element is
    // looked up inside the stored range.
    final PsiElement sourceElement = getSourceElement();

    if (sourceElement instanceof JSExpression) {
      return (JSExpression)sourceElement;
    }
    return ObjectUtils.tryCast(findElementToProcess(myRange), JSExpression.class);
  }

  @NotNull
  private JSType evaluateOrSelf() {
    return getLocalCachedType(() -> {
      final PsiElement element = findElementToProcess(myRange);
      // The supplier yields null when no element lies in the range or the evaluation guard refuses
      // it for the TYPEOF_TYPE place.
      if (element != null && JSTypeEvaluator.canProcessWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE)) {
        return evaluateApparentTypeRemovingFreshness(this, myAllowWidening);
      }
      return null;
    }, CACHE_KEY);
  }

  @NotNull
  private static JSType evaluateApparentTypeRemovingFreshness(@NotNull JSTypeofTypeImpl param, boolean allowWidening) {
    // A fresh set records the elements already expanded, so processElement can cut off cycles
    // during this evaluation.
    JSType type = param.evaluateTypeInRange(param.getSegment(), new THashSet<>());
    PsiElement sourceElement = param.getSource().getSourceElement();
    JSType apparentType;
    // A const TypeScript variable or a non-widening type keeps the exact evaluated type. Otherwise
    // the apparent type is taken and enum literals are expanded.
    if ((sourceElement instanceof TypeScriptVariable && ((TypeScriptVariable)sourceElement).isConst()) || !allowWidening) {
      apparentType = type;
    }
    else {
      apparentType = JSTypeUtils.getApparentType(type);
      apparentType = JSTypeUtils.expandEnumLiteralIfNeeded(apparentType);
    }
    // Freshness is removed in both branches, so a fresh object literal never leaks out through
    // typeof.
    if (apparentType instanceof JSFreshObjectLiteralType) {
      apparentType = ((JSFreshObjectLiteralType)apparentType).removeFreshness();
    }
    return apparentType;
  }

  @NotNull
  private JSType evaluateTypeInRange(@Nullable Segment range, @Nullable Set<PsiElement> expandedElements) {
    JSType defaultType = JSAnyType.getWithLanguage(getSource().getLanguage(), false);

    PsiElement element = findElementToProcess(range);
    if (element == null) {
      return defaultType;
    }
    return processElement(element, defaultType, expandedElements);
  }

  @Override
  protected boolean isElementAcceptable(@NotNull PsiElement element) {
    return element instanceof JSExpression;
  }

  @NotNull
  protected JSType processElement(@NotNull final PsiElement psiElement, @NotNull JSType defaultType, @Nullable Set<PsiElement> expandedElements) {
    final JSExpression element = (JSExpression)psiElement;
    // The first visit records the element. A repeat visit returns defaultType, which stops
    // recursion. A null set turns the check off.
    if (expandedElements != null) {
      if (!expandedElements.contains(element)) {
        expandedElements.add(element);
      }
      else {
        return defaultType;
      }
    }

    JSType exprType = JSResolveUtil.getElementJSType(element, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE);
    if (exprType != null) {
      JSTypeSource exprTypeSource = exprType.getSource();
      // The result is strict only if both this type's source and the expression type's source are
      // strict.
      final boolean isStrict = getSource().isStrict() && exprTypeSource.isStrict();
      exprType = JSTypeUtils.copyWithStrict(exprType, isStrict);
    }

    return exprType != null ? exprType : defaultType;
  }

  @Override
  @NotNull
  protected final JSTypeofTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    // Copies keep the same range and widening flag, and require the current source to have a
    // scope.
    assert getSource().getScope() != null;
    return new JSTypeofTypeImpl(myRange, source, myAllowWidening);
  }

  @Override
  @NotNull
  public JSType widen(boolean allowResolve) {
    // Returns this unchanged, because widening is applied during evaluation according to
    // myAllowWidening.
    return this;
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @Override
  public boolean isWidened() {
    return false;
  }

  @NotNull
  @Override
  public JSType copyWithAllowWidening(boolean allowWidening) {
    // Returns this same instance when the flag would not change. Otherwise it builds a new
    // instance with the same range and source.
    if (myAllowWidening == allowWidening) return this;

    assert getSource().getScope() != null;
    return new JSTypeofTypeImpl(myRange, getSource(), allowWidening);
  }

  /**
   * Returns "typeof" with the qualified name when the expression references a field variable
   * whose single local use scope contains the given context.
   */
  @Nullable
  public String getTypeofDesc(@NotNull PsiElement context) {
    PsiElement element = getSourceElement();
    if (element == null) return null;
    // Gives a description only when every check passes: the expression is a reference, it is not a
    // parameter's default initializer, it resolves to a field variable, and that variable's local
    // use scope has exactly one element that strictly contains context.
    PsiElement expression = findElementToProcess(myRange);
    if (!(expression instanceof JSReferenceExpression)) return null;
    PsiElement parent = expression.getParent();
    if (parent instanceof JSParameter && ((JSParameter)parent).getInitializer() == expression) {
      return null;
    }
    PsiElement resolved = ((JSReferenceExpression)expression).resolve();
    if (!(resolved instanceof JSFieldVariable)) {
      return null;
    }

    LocalSearchScope localScope = (LocalSearchScope)ObjectUtils.tryCast(resolved.getUseScope(), LocalSearchScope.class);
    if (localScope == null || localScope.getScope().length != 1 || !PsiTreeUtil.isAncestor(localScope.getScope()[0], context, true)) {
      return null;
    }
    return "typeof " + ((JSFieldVariable)resolved).getQualifiedName();
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    // Always yields a concrete type, with any in place of an unevaluable typeof.
    return evaluateType();
  }

  @NotNull
  @Override
  public JSType substitute() {
    // May return this instance when evaluation is not possible, unlike substituteCompletely.
    return evaluateOrSelf();
  }
}
