/*
 * Maps an element of an array destructuring pattern to its part of the destructured value's type.
 * getIndex reports the element's position, while applyWithArgument feeds the element's type to the
 * callback. A tuple type yields the type at the element's position, a rest element gets the tuple
 * with the leading elements removed, and a rest element otherwise gets the whole qualifier type.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class JSApplyIndexedAccessToDestructuringElement implements JSApplyIndexedAccessElement {
  @NotNull
  private final JSDestructuringArray myDestructuringArray;
  @NotNull
  private final PsiElement myArrayElement;

  public JSApplyIndexedAccessToDestructuringElement(@NotNull JSDestructuringArray destructuringArray,
                                                    @NotNull PsiElement arrayElement) {
    myDestructuringArray = destructuringArray;
    myArrayElement = arrayElement;
  }

  /**
   * Position of the element by identity among the pattern elements; the rest element counts as one
   * past the last element, and -1 means the element is not found. For example, in [a, b, ...r], r
   * gives 2.
   */
  public int getIndex() {
    JSInitializerOwner[] elements = myDestructuringArray.getElements();
    for (int i = 0; i < elements.length; i++) {
      if (elements[i] == myArrayElement) {
        return i;
      }
    }
    if (myDestructuringArray.getRestElement() == myArrayElement) {
      return elements.length;
    }
    return -1;
  }

  @Override
  public boolean applyWithArgument(@NotNull JSType qualifierType, @NotNull Consumer<? super JSType> callback) {
    JSDestructuringArrayRestElement restElement = myDestructuringArray.getRestElement();
    if (qualifierType instanceof JSTupleType) {
      JSTupleType tupleType = (JSTupleType)qualifierType;
      // Unlike getIndex, this lookup goes through ArrayUtil.indexOf over the plain elements and
      // ignores the rest element.
      int indexMatched = ArrayUtil.indexOf(myDestructuringArray.getElements(), myArrayElement);
      if (tupleType.hasTypeByIndex(indexMatched)) {
        callback.accept(tupleType.getTypeByIndex(indexMatched));
        return true;
      }
      if (myArrayElement == restElement) {
        // The rest element drops as many leading tuple entries as there are plain elements. For
        // [a, b, ...r] against [string, number, boolean], the call is excludePrefix(2).
        JSType newType = tupleType.excludePrefix(myDestructuringArray.getElements().length);
        if (newType != null) {
          callback.accept(newType);
          return true;
        }
      }
    }

    // Reached for non-tuple qualifiers, or when the tuple gives no usable type; the rest element
    // then receives the qualifier type unchanged.
    if (myArrayElement == restElement) {
      callback.accept(qualifierType);
      return true;
    }
    // A plain element without a tuple match produces no type, and the callback is never called.
    return false;
  }

  @NotNull
  public PsiElement getArrayElement() {
    return myArrayElement;
  }
}
