package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A TypeScript import-equals statement: `import x = require("m")` or `import x = A.B`. */
public class TypeScriptImportStatementImpl extends JSStubElementImpl<StubElement> {
  public TypeScriptImportStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The name the statement declares: the identifier after `import`. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode statementNode) {
    return statementNode.findChildByType(JSTokenTypes.IDENTIFIER);
  }
}
