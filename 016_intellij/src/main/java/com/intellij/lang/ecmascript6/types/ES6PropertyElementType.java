package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of properties of object literals; token sets and checks find its instances by identity or by this class. */
public class ES6PropertyElementType extends JSElementType {
  public ES6PropertyElementType() {
    super("PROPERTY");
  }
}
