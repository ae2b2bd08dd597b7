/*
 * Wraps the type of one optional-chain link together with a flag recording that null or undefined
 * was met earlier in the chain. Type text, child visiting and the original type all come from the
 * inner type, so the wrapper prints exactly like it. The flag only counts in equivalence, hashing
 * and hasNullableComponent. The static helpers strip one elvis layer before removing null and
 * undefined, or look for such parts.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a link of an optional chain ("a?.b"): the type with its null and undefined parts removed,
 * and whether such a part was present somewhere along the chain.
 */
public final class JSElvisType extends JSTypeBaseImpl implements JSWrapperType {
  private final @NotNull JSType myType;
  private final boolean myHasNullableComponent;

  public JSElvisType(@NotNull JSTypeSource source, @NotNull JSType type, boolean hasNullableComponent) {
    super(source);
    myType = type;
    myHasNullableComponent = hasNullableComponent;
  }

  public @NotNull JSType getType() {
    return myType;
  }

  @Override
  public @NotNull JSType getOriginalType() {
    return myType;
  }

  /** The type inside an elvis link, with null and undefined removed. */
  public static @NotNull JSType removeElvisNullableComponents(@NotNull JSType type) {
    return removeNullableComponents(type, false);
  }

  /** Whether the chain so far met null or undefined: recorded by an elvis link, or found in the type itself. */
  public static boolean hasNullableComponent(@NotNull JSType type, boolean isTail) {
    if (type instanceof JSElvisType) {
      // Only one wrapper level is looked through: the recursion passes isTail true, so a nested
      // elvis type answers with its flag alone. E.g. a wrapper with flag false around
      // string|undefined gives true when isTail is false and false when isTail is true.
      return ((JSElvisType)type).myHasNullableComponent || !isTail && hasNullableComponent(((JSElvisType)type).myType, true);
    }
    if (JSTypeUtils.isNullOrUndefinedType(type)) return true;
    // Only direct union or intersection members are checked, not members nested deeper.
    if (type instanceof JSUnionOrIntersectionType) {
      for (JSType component : ((JSUnionOrIntersectionType)type).getTypes()) {
        if (JSTypeUtils.isNullOrUndefinedType(component)) return true;
      }
    }
    return false;
  }

  public static @NotNull JSType removeNullableComponents(@NotNull JSType type, boolean isTail) {
    // Unwraps at most one elvis layer before the nullable parts are removed from what is inside.
    JSType inner = type instanceof JSElvisType ? ((JSElvisType)type).myType : type;
    return JSTypeUtils.removeNullableComponents(inner);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    myType.buildTypeText(format, builder);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    JSType type = JSTypeUtils.transformTypeHierarchySafe(myType, transformation);
    // Returning this when the transformation leaves the inner type unchanged, or yields null,
    // keeps the same instance; otherwise a new wrapper keeps the source and the flag.
    return type == myType || type == null ? this : new JSElvisType(getSource(), type, myHasNullableComponent);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSElvisType(newSource, myType, myHasNullableComponent);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    JSElvisType other = (JSElvisType)type;
    // Two wrappers around equivalent types differ if one recorded a nullable part and the other
    // did not.
    return myHasNullableComponent == other.myHasNullableComponent && myType.isEquivalentTo(other.myType, processingContext, allowResolve);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the same two parts that equivalence compares, so equivalent wrappers hash alike.
    return Objects.hash(myHasNullableComponent, myType.resolvedHashCode());
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }
}
