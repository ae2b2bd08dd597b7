/*
 * Wraps a base type and adds one assignability rule: a namespace in static context is converted to
 * its instance-context copy and checked against the base type. Any other type falls back to the
 * base class, which accepts it. Equivalence compares the wrapped base types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public final class JSApplyTypeofType extends JSApplyTypeBase {
  public JSApplyTypeofType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(baseType, source);
  }

  public JSApplyTypeofType(@NotNull JSTypeSource source, @NotNull CharacterIterator iterator) {
    super(source, iterator);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext context) {
    // a static namespace is checked as its instance counterpart against the base type
    if (type instanceof JSNamespace && ((JSNamespace)type).getJSContext() == JSContext.STATIC) {
      JSNamespace instance = JSNamedTypeFactory.copyWithJSContext((JSNamespace)type, JSContext.INSTANCE);
      return myType.isDirectlyAssignableType(instance, context);
    }

    // Any other type reaches the base class rule, which returns true; this includes a namespace
    // already in instance context.
    return super.isDirectlyAssignableTypeImpl(type, context);
  }

  @Override
  @NotNull
  protected JSApplyTypeBase create(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    return new JSApplyTypeofType(baseType, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType aType, ProcessingContext context, boolean allowResolve) {
    // The explicit instanceof check makes this return false for any other class instead of failing
    // on the cast.
    return aType instanceof JSApplyTypeofType && myType.isEquivalentTo(((JSApplyTypeofType)aType).myType, context, allowResolve);
  }
}
