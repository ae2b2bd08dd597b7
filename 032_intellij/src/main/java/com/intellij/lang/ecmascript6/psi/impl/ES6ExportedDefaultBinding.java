/*
 * Plain JavaScript PSI node for an exported default binding, with no behaviour beyond its base
 * element.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

public class ES6ExportedDefaultBinding extends JSElementImpl {
  public ES6ExportedDefaultBinding(ASTNode node) {
    super(node);
  }
}
