/*
 * Models the null type. Its text is always "null", every instance is equivalent to every other and
 * hashes alike, and a copy made with a new source is still a null type.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNullType extends JSSimpleTypeBaseImpl {

  public JSNullType(JSTypeSource source) {
    super(source);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    return "null";
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashing only the class puts every null type in one bucket, which matches isEquivalentToImpl
    // ignoring the source.
    return this.getClass().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext context) {
    // A decorated type carrying the NULLABLE decoration is accepted before any language check.
    if (elementType instanceof JSDecoratedTypeImpl decoratedType
        && decoratedType.getDecorations().contains(JSDecoratedTypeImpl.TypeDecoration.NULLABLE)) {
      return true;
    }

    // In TypeScript the answer rests only on isSourceStrict(), and the superclass check is
    // skipped.
    if (isTypeScript()) {
      return !isSourceStrict();
    }
    return super.isDirectlyAssignableTypeImpl(elementType, context);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext context, boolean isStrict) {
    return type instanceof JSNullType;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSNullType(source);
  }
}
