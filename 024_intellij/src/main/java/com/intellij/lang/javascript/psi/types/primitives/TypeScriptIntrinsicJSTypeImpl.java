/*
 * The type text is always "intrinsic". A copy with a new source is a fresh instance carrying that
 * source. Any two instances count as equivalent and share one hash, so all of them act as one
 * value whatever their source.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TypeScript's "intrinsic" type, the body of the string-manipulation types the compiler itself implements.
 */
public final class TypeScriptIntrinsicJSTypeImpl extends JSSimpleTypeBaseImpl {
  public TypeScriptIntrinsicJSTypeImpl(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  public @NotNull String getTypeText(@NotNull TypeTextFormat format) {
    return "intrinsic";
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new TypeScriptIntrinsicJSTypeImpl(newSource);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // This returns true without checking anything: the class declares no fields, so there is
    // nothing to compare once both sides are this class.
    return true;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashing by the class object gives every instance the same hash, which matches the
    // equivalence above.
    return TypeScriptIntrinsicJSTypeImpl.class.hashCode();
  }
}
