package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;

/** The base of statements built over a syntax-tree node or from their stub. */
public class JSStubbedStatementImpl<T extends StubElement> extends JSStubElementImpl<T> implements JSStatement {
  public JSStubbedStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  public JSStubbedStatementImpl(@NotNull T stub, @NotNull IStubElementType type) {
    super(stub, type);
  }
}
