package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.impl.ES6FunctionPropertyImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6FunctionPropertyStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of function properties (methods of object literals, in every dialect): the node is an {@link ES6FunctionPropertyImpl}, kept in the
 * stub tree by an {@link ES6FunctionPropertyStubImpl}; token sets and checks find its instances by identity or by this class.
 */
public class ES6FunctionPropertyElementType extends JSStubElementType<ES6FunctionPropertyStub<ES6FunctionProperty>, ES6FunctionProperty> {
  public ES6FunctionPropertyElementType() {
    super("FUNCTION_PROPERTY");
  }

  @Override
  public ES6FunctionPropertyStub<ES6FunctionProperty> createStub(@NotNull ES6FunctionProperty psi, StubElement<? extends PsiElement> parentStub) {
    return new ES6FunctionPropertyStubImpl(psi, parentStub);
  }

  @Override
  public ES6FunctionPropertyStub<ES6FunctionProperty> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new ES6FunctionPropertyStubImpl(dataStream, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new ES6FunctionPropertyImpl(node);
  }
}
