package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSAttributeListStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The stub element type of attribute lists: makes the stub from the list, reads it back, and builds the list over a node.
 * Dialects with lists of their own extend it.
 */
public class JSAttributeListElementType extends JSStubElementType<JSAttributeListStub, JSAttributeList> {
  public JSAttributeListElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  public JSAttributeListStub createStub(@NotNull JSAttributeList psi, StubElement<? extends PsiElement> parentStub) {
    return new JSAttributeListStubImpl(psi, parentStub, this);
  }

  @Override
  public JSAttributeListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSAttributeListStubImpl(dataStream, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSAttributeListImpl(node);
  }
}
