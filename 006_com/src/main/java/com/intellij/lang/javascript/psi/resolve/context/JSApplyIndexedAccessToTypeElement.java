/*
 * Picks a tuple's element type when the index argument is a number literal type holding a whole
 * number, and reports through the return value whether the callback got a type.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSApplyIndexedAccessToTypeElement implements JSApplyIndexedAccessElement {
  @Nullable
  private final JSType myArgumentType;

  public JSApplyIndexedAccessToTypeElement(@Nullable JSType type) {
    myArgumentType = type;
  }

  @Override
  public boolean applyWithArgument(@NotNull JSType qualifierType, @NotNull Consumer<? super JSType> callback) {
    if (qualifierType instanceof JSTupleType && myArgumentType instanceof JSNumberLiteralTypeImpl) {
      JSTupleType tupleType = (JSTupleType)qualifierType;
      Double literal = ((JSNumberLiteralTypeImpl)myArgumentType).getLiteral();
      final int index = literal.intValue();
      // Unboxing compares the double with its truncated int, so only whole numbers pass: 1.0 gives
      // index 1, while 1.5 truncates to 1, fails the comparison, and yields nothing.
      if (literal == index &&
          tupleType.hasTypeByIndex(index)) {
        callback.accept(tupleType.getTypeByIndex(index));
        return true;
      }
    }
    return false;
  }
}
