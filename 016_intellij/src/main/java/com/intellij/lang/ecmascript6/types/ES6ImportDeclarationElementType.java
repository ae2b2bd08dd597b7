package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of import declarations; token sets and checks find its instances by identity or by this class. */
public class ES6ImportDeclarationElementType extends JSElementType {
  public ES6ImportDeclarationElementType() {
    super("IMPORT_DECLARATION");
  }
}
