package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of import specifier aliases; token sets and checks find its instances by identity or by this class. */
public class ES6ImportSpecifierAliasElementType extends JSElementType {
  public ES6ImportSpecifierAliasElementType() {
    super("IMPORT_SPECIFIER_ALIAS");
  }
}
