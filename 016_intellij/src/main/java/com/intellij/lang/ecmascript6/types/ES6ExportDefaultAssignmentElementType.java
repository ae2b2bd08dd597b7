package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDefaultAssignmentImpl;

/** The type of export default assignments; token sets and checks find its instances by identity or by this class. */
public class ES6ExportDefaultAssignmentElementType extends JSCompositeElementType {
  public ES6ExportDefaultAssignmentElementType() {
    super("EXPORT_DEFAULT_ASSIGNMENT");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ExportDefaultAssignmentImpl(node);
  }
}
