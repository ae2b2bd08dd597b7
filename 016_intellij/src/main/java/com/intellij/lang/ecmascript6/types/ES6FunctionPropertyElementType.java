package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of function properties (methods of object literals); token sets and checks find its instances by identity or by this class. */
public class ES6FunctionPropertyElementType extends JSElementType {
  public ES6FunctionPropertyElementType() {
    super("FUNCTION_PROPERTY");
  }
}
