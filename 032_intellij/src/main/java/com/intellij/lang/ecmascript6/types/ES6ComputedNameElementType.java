package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of computed property names; token sets and checks find its instances by identity or by this class. */
public class ES6ComputedNameElementType extends JSElementType {
  public ES6ComputedNameElementType() {
    super("COMPUTED_NAME");
  }
}
