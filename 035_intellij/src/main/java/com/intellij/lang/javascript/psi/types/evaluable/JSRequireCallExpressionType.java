/*
 * Represents the value of a module-import call whose module name is held as a nested type rather
 * than a plain string. evaluate substitutes that type, takes its literal text as the module
 * reference, resolves it in the type's file scope and feeds every resolved element to the
 * evaluator. The nested type takes part in serialization, visiting, hierarchy copying, hashing and
 * equivalence.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.ecmascript6.resolve.JSFileReferenceCache;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRequireCallExpressionType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {
  @NotNull private final JSType myReferencedModule;

  /**
   * Wraps a plain module name in a string literal type, so every instance stores a JSType.
   */
  public JSRequireCallExpressionType(@NotNull String referencedModule, @NotNull JSTypeSource source) {
    this(new JSStringLiteralTypeImpl(referencedModule, false, source), source);
  }

  public JSRequireCallExpressionType(@NotNull JSType referencedModuleType, @NotNull JSTypeSource source) {
    super(source);
    myReferencedModule = referencedModuleType;
  }

  /**
   * The nested type is read back with the same serializer that serialize uses to write it.
   */
  public JSRequireCallExpressionType(@NotNull JSTypeSource actualSource, @NotNull CharacterIterator text) {
    super(actualSource);
    myReferencedModule = JSTypeSerializer.TYPE_SERIALIZER.read(actualSource, text);
  }

  @Override
  public void serialize(@NotNull StringBuilder output) {
    super.serialize(output);
    JSTypeSerializer.TYPE_SERIALIZER.write(myReferencedModule, output);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myReferencedModule.accept(visitor);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getSourceElement(), myReferencedModule.resolvedHashCode());
  }

  /**
   * Returns this when the translation leaves the child unchanged, so identity is kept and no copy
   * is allocated.
   */
  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> translateChild) {
    JSType translatedChild = translateChild.fun(myReferencedModule);
    if (translatedChild == myReferencedModule) return this;
    return new JSRequireCallExpressionType(translatedChild, getSource());
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType otherType, @Nullable ProcessingContext context, boolean strict) {
    return Objects.equals(getSourceElement(), otherType.getSourceElement())
           && myReferencedModule.isEquivalentTo(((JSRequireCallExpressionType)otherType).myReferencedModule, context, strict);
  }

  /**
   * Substitutes the stored type first. The result is its literal text only if that yields a string
   * literal; any other type gives the empty string.
   */
  public @NotNull String resolveReferencedModule() {
    JSType resolved = myReferencedModule.substitute();
    if (resolved instanceof JSStringLiteralTypeImpl) {
      return ((JSStringLiteralTypeImpl)resolved).getLiteral();
    }

    return "";
  }

  @Override
  protected @NotNull JSRequireCallExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSRequireCallExpressionType(myReferencedModule, source);
  }

  /**
   * The empty string from resolveReferencedModule is still passed to the resolver. With no scope
   * file, or with no resolved elements, nothing is added.
   */
  @Override
  public void evaluate(@NotNull JSTypeEvaluator evaluator) {
    String moduleFileReference = resolveReferencedModule();
    PsiFile scope = getScope();
    if (scope == null) return;
    Collection<PsiElement> results = JSFileReferenceCache.getInstance(scope.getProject()).resolveModuleReference(scope, moduleFileReference, false);

    if (results.isEmpty()) return;

    JSTypeEvaluator.getComplexityTracker().runTasks(results, false, resolveResult -> {
      // Each element goes through processItem, which wraps adding the element's external-module
      // type.
      evaluator.processItem(resolveResult, () -> evaluator.addTypeFromExternalModuleReferenceResolveResult(resolveResult, true));
    });
  }
}
