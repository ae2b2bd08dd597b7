/*
 * Builds the stub and PSI forms of ES6 class declarations. A stub is made either from a parsed
 * class or read back from a stub stream, in both cases as an ES6ClassStubImpl given this element
 * type. A syntax-tree node of this type becomes an ES6ClassImpl.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ClassStubImpl;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.types.JSClassElementTypeBase;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The type of ES6 class declarations; token sets and checks find its instances by identity or by this class. */
public class ES6ClassElementType extends JSClassElementTypeBase<ES6Class, ES6ClassStub> {
  public ES6ClassElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  /**
   * This and deserialize both hand this same instance to ES6ClassStubImpl, so stubs built from PSI
   * and stubs read back are made the same way.
   */
  @Override
  public ES6ClassStub createStub(@NotNull ES6Class psi, StubElement<? extends PsiElement> parentStub) {
    return new ES6ClassStubImpl(psi, parentStub, this);
  }

  /**
   * The parent stub is passed through unchanged, and an IOException from reading the stream
   * propagates to the caller.
   */
  @Override
  public ES6ClassStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new ES6ClassStubImpl(dataStream, parentStub, this);
  }

  /**
   * Only declarations come here; class expressions have their own element type, which builds
   * ES6ClassExpressionImpl.
   */
  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ClassImpl(node);
  }
}
