/*
 * Marks an apply-style type as code-based by subclassing the shared apply-type base. The create
 * factory lets the base rebuild this same kind around a new wrapped type. Two such types are
 * equivalent when their wrapped types are equivalent.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public final class JSApplyCallType extends JSApplyTypeBase implements JSCodeBasedType {
  public JSApplyCallType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(baseType, source);
  }

  /**
   * Rebuilds the type from a serialized stream; the base class does the reading.
   */
  protected JSApplyCallType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  @Override
  @NotNull
  protected JSApplyTypeBase create(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    return new JSApplyCallType(baseType, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    return myType.isEquivalentTo(((JSApplyCallType)type).myType, context, allowResolve);
  }
}
