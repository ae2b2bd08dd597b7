/*
 * Stub element type for ES6 decorators. It builds decorator stubs from PSI or from a stream and
 * wraps AST nodes in ES6DecoratorImpl. Whether a given node gets a stub at all is decided by
 * StubTreeUtil.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.impl.ES6DecoratorStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.typescript.psi.impl.ES6DecoratorImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6DecoratorElementType extends JSStubElementType<ES6DecoratorStub, ES6Decorator> {
  public ES6DecoratorElementType() {
    super("ES6_DECORATOR");
  }

  @Override
  @NotNull
  public ES6DecoratorStub createStub(@NotNull ES6Decorator psi, StubElement parentStub) {
    // Unlike the ActionScript types, the stub constructor takes no element type argument, only the
    // PSI and its parent stub.
    return new ES6DecoratorStubImpl(psi, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new ES6DecoratorImpl(node);
  }

  @Override
  @NotNull
  public ES6DecoratorStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub)
    throws IOException {
    return new ES6DecoratorStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // The stub-or-not choice is left entirely to StubTreeUtil.checkParentStubShouldCreate. When it
    // returns false, no stub is built for this decorator node, so createStub is not used for it.
    return StubTreeUtil.checkParentStubShouldCreate(node);
  }
}
