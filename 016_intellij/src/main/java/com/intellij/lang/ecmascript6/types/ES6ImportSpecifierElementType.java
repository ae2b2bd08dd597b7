package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of import specifiers; token sets and checks find its instances by identity or by this class. */
public class ES6ImportSpecifierElementType extends JSElementType {
  public ES6ImportSpecifierElementType() {
    super("IMPORT_SPECIFIER");
  }
}
