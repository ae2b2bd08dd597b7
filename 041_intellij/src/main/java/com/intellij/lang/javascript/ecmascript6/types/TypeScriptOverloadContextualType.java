/*
 * Represents the contextual type at one argument position of a call whose callee has several
 * overload signatures, keeping every candidate signature instead of choosing one. Each entry pairs
 * a type with its function, and the call item plus argument index say where the type is needed.
 * Substitution through a context leaves the object unchanged. The candidates only become a real
 * type in asCompositeWithAppliedGenerics, which evaluates each signature's generics for this call
 * and argument and merges the results into one composite type. substituteCompletely does the same
 * with call generics inferred.
 */
package com.intellij.lang.javascript.ecmascript6.types;

import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptOverloadContextualType extends JSTypeBaseImpl implements JSCodeBasedType, JSTypeWithIncompleteSubstitution {
  /**
   * Diagnostic switch shared by all instances: while true, every call to substituteCompletely logs
   * an error.
   */
  private static boolean ASSERT_ON_DETACHED_SUBSTITUTION = false;

  /**
   * Turns the diagnostic on until the given disposable is disposed, at which point the registered
   * callback turns it off again.
   */
  public static void setAssertOnDetachedSubstitution(@NotNull Disposable disposable) {
    ASSERT_ON_DETACHED_SUBSTITUTION = true;
    Disposer.register(disposable, () -> ASSERT_ON_DETACHED_SUBSTITUTION = false);
  }

  @NotNull
  private final List<JSTypeWithSignature> myTypes;
  @Nullable
  private final JSCallItem myCallItem;
  private final int myIndex;

  public TypeScriptOverloadContextualType(@NotNull JSTypeSource source,
                                          @NotNull List<JSTypeWithSignature> types,
                                          int index,
                                          @Nullable JSCallItem methodExpression) {
    super(source);
    myTypes = types;
    // Needs at least two candidates; with one signature the contextual type could be that
    // signature's type directly.
    assert myTypes.size() > 1;
    myIndex = index;
    myCallItem = methodExpression;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Transforms each candidate's type and keeps the original entry object whenever the transform
    // returns the same instance, so the identity check below can detect that nothing changed.
    List<JSTypeWithSignature> newTypes = ContainerUtil.map(getTypes(), typeWithSignature -> {
      JSType oldType = typeWithSignature.getType();
      JSType type = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
      return oldType == type ? typeWithSignature : new JSTypeWithSignature(type, typeWithSignature.getFunction());
    });

    // Returns this instance instead of a copy when every entry is identical, which saves an
    // allocation for transforms that touch nothing.
    if (ContainerUtil.equalsIdentity(newTypes, getTypes())) return this;
    return new TypeScriptOverloadContextualType(getSource(), newTypes, myIndex, myCallItem);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptOverloadContextualType(source, myTypes, myIndex, myCallItem);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    TypeScriptOverloadContextualType rType = (TypeScriptOverloadContextualType)type;

    // Compares the candidate entries by identity only; index and call item are not part of the
    // comparison.
    return ContainerUtil.equalsIdentity(rType.getTypes(), getTypes());
  }

  @NotNull
  public List<JSTypeWithSignature> getTypes() {
    return myTypes;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    List<JSTypeWithSignature> types = getTypes();
    // Folds the resolved hash of each candidate, in list order, into one array hash, so two
    // instances with candidates in a different order usually hash differently.
    int nestedTypes = Arrays.hashCode(types.stream().mapToInt(el -> el.resolvedHashCode()).toArray());
    return Objects.hash(getClass(), nestedTypes);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The text shows only the class name and hashCode(), not the candidate types.
    builder.append("TypeScriptOverloadContextualType#" + hashCode());
  }

  @Nullable
  public JSCallItem getExpression() {
    return myCallItem;
  }

  public int getIndex() {
    return myIndex;
  }

  @NotNull
  public JSType asCompositeWithAppliedGenerics(boolean inferCallGenerics) {
    // Each signature evaluates its own generics against the same call item and argument index,
    // giving one possible type per overload, in the same order as myTypes.
    List<JSType> possibleTypes = ContainerUtil.map(myTypes, typeWithSignature ->
      typeWithSignature.evaluateGenerics(myCallItem, myIndex, inferCallGenerics));

    JSTypeSource source = getSource();
    // optimizeTypeIfComposite may reduce the composite to a simpler type, so the result need not
    // be a JSCompositeTypeImpl.
    return JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(JSTypeSourceFactory.copyTypeSource(source, false), possibleTypes));
  }

  /** As above, with the generics of each signature evaluated for the given kind of expected type. */
  @NotNull
  public JSType asCompositeWithAppliedGenerics(@NotNull com.intellij.lang.javascript.psi.JSExpectedTypeKind expectedTypeKind) {
    List<JSType> possibleTypes = ContainerUtil.map(myTypes, typeWithSignature ->
      typeWithSignature.evaluateGenerics(myCallItem, myIndex, expectedTypeKind));
    return JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(JSTypeSourceFactory.copyTypeSource(getSource(), false), possibleTypes));
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    // Only logs; the substitution below still runs and returns its result.
    if (ASSERT_ON_DETACHED_SUBSTITUTION) {
      Logger.getInstance(TypeScriptOverloadContextualType.class).error("Detached substitution for contextual type: " + getExpression());
    }
    return asCompositeWithAppliedGenerics(true);
  }

  @Override
  @NotNull
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Context substitution is deliberately a no-op; the overload candidates are resolved only when
    // substituteCompletely or asCompositeWithAppliedGenerics is called.
    return this;
  }
}
