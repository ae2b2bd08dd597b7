package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of export specifiers; token sets and checks find its instances by identity or by this class. */
public class ES6ExportSpecifierElementType extends JSElementType {
  public ES6ExportSpecifierElementType() {
    super("EXPORT_SPECIFIER");
  }
}
