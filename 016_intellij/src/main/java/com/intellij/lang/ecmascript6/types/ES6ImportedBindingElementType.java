package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of imported bindings; token sets and checks find its instances by identity or by this class. */
public class ES6ImportedBindingElementType extends JSElementType {
  public ES6ImportedBindingElementType() {
    super("IMPORTED_BINDING");
  }
}
