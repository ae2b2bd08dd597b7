package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of export default assignments; token sets and checks find its instances by identity or by this class. */
public class ES6ExportDefaultAssignmentElementType extends JSElementType {
  public ES6ExportDefaultAssignmentElementType() {
    super("EXPORT_DEFAULT_ASSIGNMENT");
  }
}
