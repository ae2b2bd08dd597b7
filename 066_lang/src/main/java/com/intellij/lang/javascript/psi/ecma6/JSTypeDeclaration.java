package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;

public interface JSTypeDeclaration extends JSElement {
  JSTypeDeclaration[] EMPTY_ARRAY = new JSTypeDeclaration[0];

  ArrayFactory<JSTypeDeclaration> ARRAY_FACTORY = new ArrayFactory<JSTypeDeclaration>() {
    @NotNull
    @Override
    public JSTypeDeclaration[] create(final int count) {
      // A zero count returns the shared EMPTY_ARRAY, so no new zero-length array is allocated.
      return count == 0 ? EMPTY_ARRAY : new JSTypeDeclaration[count];
    }
  };

  JSType getJSType();

  /** The type worked out from the declaration itself (uncached); the implementations compute it in getJSType. */
  default JSType calculateType() {
    return getJSType();
  }
}
