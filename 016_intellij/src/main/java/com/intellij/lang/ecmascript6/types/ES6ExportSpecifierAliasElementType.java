package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of export specifier aliases; token sets and checks find its instances by identity or by this class. */
public class ES6ExportSpecifierAliasElementType extends JSElementType {
  public ES6ExportSpecifierAliasElementType() {
    super("EXPORT_SPECIFIER_ALIAS");
  }
}
