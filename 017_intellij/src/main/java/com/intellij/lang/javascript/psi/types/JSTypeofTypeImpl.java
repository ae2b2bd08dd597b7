/*
 * Stands for the type of the expression found in a stored text range of a file, and computes that
 * type lazily. evaluateOrSelf caches its result under CACHE_KEY and evaluates only when an element
 * is found in the range and the evaluation guard admits it. evaluateType turns a missing result
 * into an any type. Evaluation resolves the expression's type and unwraps nested instances of this
 * class, using a shared visited set so that cycles end. Unless widening is off or the source is a
 * const TypeScript variable, the result is then widened to its apparent type. The widening flag is
 * part of the serialized form, the hash and the printed text.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;

import gnu.trove.THashSet;

import java.text.CharacterIterator;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeofTypeImpl extends JSEvaluableTypeBase implements JSTypeWithWidening, JSTypeWithIncompleteSubstitution {
  /**
   * Key under which getLocalCachedType stores the evaluated result, so that repeated calls through
   * evaluateOrSelf, substitute and evaluateType share one computation.
   */
  private static final LocalTypeKey CACHE_KEY = createLocalTypeKey("jstypeoftype.cache.value");
  /**
   * When false, evaluation keeps the exact expression type instead of its apparent type. The flag
   * also adds "!" to the printed text and is written after the base data when serializing.
   */
  private final boolean myAllowWidening;

  public JSTypeofTypeImpl(final @NotNull JSExpression expression, final @NotNull JSTypeSource source, boolean allowWidening) {
    this(expression.getTextRange(), expression.getContainingFile(), source, allowWidening);
  }

  public JSTypeofTypeImpl(final @NotNull JSExpression expression, final @NotNull JSTypeSource source) {
    this(expression.getTextRange(), expression.getContainingFile(), source);
  }

  /**
   * Widening defaults to true for this constructor and for the expression constructor that
   * delegates to it.
   */
  public JSTypeofTypeImpl(final @NotNull Segment segment, final @NotNull PsiFile file, final @NotNull JSTypeSource source) {
    this(segment, file, source, true);
  }

  /**
   * Reads the base data first and the boolean last, mirroring serialize; changing one order
   * without the other breaks deserialization.
   */
  JSTypeofTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator iterator) {
    super(typeSource, iterator);
    myAllowWidening = JSTypeSerializer.readBoolean(iterator);
  }

  JSTypeofTypeImpl(final @NotNull Segment segment, final @NotNull PsiFile file, final @NotNull JSTypeSource source, final boolean allowWidening) {
    super(source, segment);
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
    PsiElement element = source.getSourceElement();
    // A missing or invalid source element falls back to the instance hash code, so the hash can
    // still be computed. With a valid element, the file path makes two instances with the same
    // range, file and flag hash equally.
    VirtualFile file = element != null && element.isValid() ? PsiUtilCore.getVirtualFile(element) : null;
    String contextId = file == null ? String.valueOf(hashCode()) : file.getPath();
    return Objects.hash(getClass(), contextId, myRange.hashCode(), myAllowWidening);
  }

  @Override
  protected final String getPrefix() {
    return "#typeof";
  }

  @Override
  protected final String getPostfix() {
    return myAllowWidening ? "" : "!";
  }

  @Override
  public @NotNull JSType evaluateType() {
    JSType result = evaluateOrSelf();
    // evaluateOrSelf hands back this instance when nothing was evaluated; callers of evaluateType
    // get the scope's any type instead of an unevaluated typeof.
    if (result == this) {
      result = JSAnyType.get(getScope(), false);
    }
    return result;
  }

  private static @NotNull JSType evaluateApparentTypeRemovingFreshness(@NotNull JSTypeofTypeImpl typeofType, boolean allowWidening) {
    // Each top-level evaluation starts with a fresh visited set, which processElement uses for
    // cycle detection.
    JSType type = typeofType.evaluateTypeInRange(typeofType.getSegment(), new THashSet<>());
    PsiElement sourceElement = typeofType.getSource().getSourceElement();
    // const TypeScript variables and non-widening types keep the evaluated type as is
    if (!(sourceElement instanceof TypeScriptVariable && ((JSVariable)sourceElement).isConst()) && allowWidening) {
      type = JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.getApparentType(type));
    }
    // Fresh object literal types lose their freshness whether or not widening happened.
    if (type instanceof JSFreshObjectLiteralType) {
      type = ((JSFreshObjectLiteralType)type).removeFreshness();
    }
    return type;
  }

  private @NotNull JSType evaluateOrSelf() {
    return getLocalCachedType(() -> {
      PsiElement toProcess = findElementToProcess(myRange);
      // If the guard refuses, for example during re-entrant evaluation at the TYPEOF_TYPE place,
      // the lambda yields null rather than recursing.
      if (toProcess != null && JSTypeEvaluator.canProcessWithEvaluationGuard(toProcess, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE)) {
        return evaluateApparentTypeRemovingFreshness(this, myAllowWidening);
      }
      return null;
    }, CACHE_KEY);
  }

  protected @NotNull JSType evaluateTypeInRange(final @Nullable Segment range, final @Nullable Set<PsiElement> expandedElements) {
    final JSType defaultType = JSAnyType.get(getScope(), false);
    final PsiElement toProcess = findElementToProcess(range);
    if (toProcess == null) return defaultType;
    return processElement(toProcess, defaultType, expandedElements);
  }

  @Override
  protected boolean isElementAcceptable(@NotNull PsiElement element) {
    return element instanceof JSExpression;
  }

  @Override
  protected @NotNull JSType processElement(@NotNull PsiElement psiElement, @NotNull JSType defaultType,
                                           @Nullable Set<PsiElement> expandedElements) {
    JSExpression element = (JSExpression)psiElement;
    // If a chain of typeof types leads back to an expression already in the set, the default type
    // is returned instead of looping forever; a null set turns this check off.
    if (expandedElements != null) {
      if (expandedElements.contains(element)) {
        return defaultType;
      }
      expandedElements.add(element);
    }
    JSType exprType = JSResolveUtil.getElementJSType(element, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE);

    if (exprType != null) {
      JSTypeSource exprTypeSource = exprType.getSource();
      // The result is strict only when both this type's source and the resolved expression type's
      // source are strict.
      boolean isStrict = this.getSource().isStrict() && exprTypeSource.isStrict();
      // A nested typeof type is evaluated with the same visited set, so cycles across the whole
      // chain are caught; its own widening flag is not applied here.
      if (exprType instanceof JSTypeofTypeImpl) {
        JSTypeofTypeImpl el = (JSTypeofTypeImpl)exprType;
        exprType = el.evaluateTypeInRange(el.myRange, expandedElements);
      }
      exprType = JSTypeUtils.copyWithStrict(exprType, isStrict);
    }

    return exprType != null ? exprType : defaultType;
  }

  @Override
  protected final @NotNull JSTypeofTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    PsiFile scope = getSource().getScope();
    // Copies are rebuilt from the range and the scope file, so the source must have a scope.
    assert scope != null;
    return new JSTypeofTypeImpl(myRange, scope, source, myAllowWidening);
  }

  @Override
  public @NotNull JSType widen(boolean allowResolve) {
    // Widening is applied during evaluation according to the flag, so this type returns itself
    // here.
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

  @Override
  public @NotNull JSType copyWithAllowWidening(boolean allowWidening) {
    // Returns the same instance when the flag already matches, which avoids an allocation and a
    // new cache.
    if (myAllowWidening == allowWidening) return this;
    PsiFile scope = getSource().getScope();
    assert scope != null;
    return new JSTypeofTypeImpl(myRange, scope, getSource(), allowWidening);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    // Unlike substitute, which may return this unevaluated type, this method replaces an
    // unevaluated result with any.
    return evaluateType();
  }

  @Override
  public @NotNull JSType substitute() {
    return evaluateOrSelf();
  }

}
