package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;

/** The stub rule of the statements and patterns that declare variables. */
public class JSVarStatementElementType {
  /**
   * Whether a container of declared variables (a var statement, a destructuring pattern) gets a stub: it does
   * unless it stands inside a function's body, where the parser makes local variables, which have no stubs.
   */
  public static boolean shouldCreateStubForVarContainer(ASTNode node) {
    for (ASTNode parent = node.getTreeParent(); parent != null; parent = parent.getTreeParent()) {
      ASTNode owner = parent.getTreeParent();
      if (parent.getElementType() == JSElementTypes.BLOCK_STATEMENT && owner != null &&
          (JSElementTypes.FUNCTION_DECLARATIONS.contains(owner.getElementType()) ||
           JSElementTypes.FUNCTION_EXPRESSIONS.contains(owner.getElementType()))) {
        return false;
      }
    }
    return true;
  }
}
