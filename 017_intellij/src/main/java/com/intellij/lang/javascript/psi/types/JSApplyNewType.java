/*
 * Represents a type derived from one wrapped base type, whose substitute() finds the function
 * types of that base and returns the intersection of their return types. It falls back to the
 * inherited substitution when the base is a generic parameter or when no function type yields a
 * return type. Construction, serialization and copying come from JSApplyTypeBase, which calls
 * create to rebuild this class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class JSApplyNewType extends JSApplyTypeBase implements JSCodeBasedType {
  public JSApplyNewType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(baseType, source);
  }

  public JSApplyNewType(@NotNull JSTypeSource source, @NotNull CharacterIterator iterator) {
    super(source, iterator);
  }

  @Override
  @NotNull
  protected JSApplyTypeBase create(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    return new JSApplyNewType(baseType, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType aType, ProcessingContext context, boolean allowResolve) {
    // The cast assumes aType is a JSApplyNewType, so equivalence reduces to equivalence of the two
    // wrapped base types.
    return myType.isEquivalentTo(((JSApplyNewType)aType).myType, context, allowResolve);
  }

  @NotNull
  @Override
  public JSType substitute() {
    JSType baseType = getBaseType();

    // A generic parameter is left to the inherited substitution rather than being searched for
    // function types.
    if (baseType instanceof JSGenericParameterImpl) {
      return super.substitute();
    }

    Stream<JSType> functionType = JSTypeUtils.getFunctionType(baseType, true, getSource().getSourceElement());
    List<JSType> collect = StreamEx.of(functionType)
      .filter(JSFunctionType.class::isInstance)
      .map((o) -> ((JSFunctionType)o).getReturnType())
      .nonNull().collect(Collectors.toList());
    // Two function signatures returning A and B give the intersection of A and B. Non-function
    // entries and null return types are dropped first, so the list can be empty, and then the
    // inherited substitution is used.
    if (!collect.isEmpty()) {
      return JSIntersectionTypeImpl.getIntersectionType(collect, getSource());
    }

    return super.substitute();
  }
}
