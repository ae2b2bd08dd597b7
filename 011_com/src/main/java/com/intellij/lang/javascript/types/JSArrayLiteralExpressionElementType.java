/*
 * Stub element type for array literal expressions. It creates JSArrayLiteralExpressionImpl PSI and
 * matching stubs from PSI or from a stream. It lets JSArrayLiteralExpressionImpl decide which
 * nodes are worth a stub.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSArrayLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSArrayLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSArrayLiteralExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSArrayLiteralExpressionElementType extends JSStubElementType<JSArrayLiteralExpressionStub, JSArrayLiteralExpression> {

  public JSArrayLiteralExpressionElementType() {
    super("ARRAY_LITERAL_EXPRESSION");
  }

  @Override
  @NotNull
  public JSArrayLiteralExpressionStub createStub(@NotNull final JSArrayLiteralExpression psi, final StubElement parentStub){
    return new JSArrayLiteralExpressionStubImpl(psi, parentStub);
  }

  @Override
  @Nullable
  public PsiElement construct(final ASTNode node){
    // This is marked Nullable, but the body always returns a new JSArrayLiteralExpressionImpl.
    return new JSArrayLiteralExpressionImpl(node);
  }

  @Override
  @NotNull
  public JSArrayLiteralExpressionStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // deserialize must build the same stub class that createStub builds, so a stored stub tree
    // reads back as the type it was written with.
    return new JSArrayLiteralExpressionStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // A null node yields false before the static check runs, so
    // JSArrayLiteralExpressionImpl.shouldCreateStub is only ever called with a non-null node.
    return node != null && JSArrayLiteralExpressionImpl.shouldCreateStub(node);
  }
}
