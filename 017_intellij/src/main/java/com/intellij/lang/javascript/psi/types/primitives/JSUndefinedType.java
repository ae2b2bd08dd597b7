/*
 * Models the undefined type, a type with no state beyond its source. It prints as "undefined",
 * acts as a utility type and reads as a record with no members. Every instance hashes and compares
 * alike, and copying only swaps the source.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSUndefinedType extends JSSimpleTypeBaseImpl implements JSUtilType {
  public JSUndefinedType(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    return "undefined";
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashing the class rather than the source gives every instance the same hash, which agrees
    // with the unconditional equivalence below.
    return this.getClass().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext context) {
    // In JavaScript, no special named type may be assigned directly to undefined; in any other
    // case the base rules decide.
    if (isJavaScript() && type instanceof JSSpecialNamedTypeImpl) return false;
    return super.isDirectlyAssignableTypeImpl(type, context);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                             @Nullable ProcessingContext context,
                                             boolean allowResolve) {
    return true;
  }

  @Override
  protected @NotNull JSUndefinedType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSUndefinedType(newSource);
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    return emptyRecordType();
  }
}
