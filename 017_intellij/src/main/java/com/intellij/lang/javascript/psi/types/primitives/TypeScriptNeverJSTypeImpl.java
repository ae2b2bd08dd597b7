/*
 * Models the TypeScript never type, which prints as "never", acts as a utility type and reads as a
 * record with no members. Its instances differ only in source. It can be built from a PSI element,
 * which derives a new source through the factory, or from an existing source, which is the path
 * copies take.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptNeverJSTypeImpl extends JSSimpleTypeBaseImpl implements JSUtilType {

  public TypeScriptNeverJSTypeImpl(@NotNull PsiElement context) {
    // Lets callers that hold only a PSI element create the type without building a source first.
    super(JSTypeSourceFactory.createTypeSource(context, true));
  }

  public TypeScriptNeverJSTypeImpl(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    return "never";
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Every instance gets the same hash, so hashing agrees with the unconditional equivalence
    // below.
    return this.getClass().hashCode();
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                             @Nullable ProcessingContext context,
                                             boolean allowResolve) {
    return true;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new TypeScriptNeverJSTypeImpl(newSource);
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    return emptyRecordType();
  }
}
