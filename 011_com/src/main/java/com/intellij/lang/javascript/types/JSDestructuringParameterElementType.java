/*
 * Ties the DESTRUCTURING_PARAMETER node type to its element and stub classes: construct builds the
 * element over an AST node, createStub makes a stub from a parsed element, and deserialize
 * rebuilds the stub from the stub input stream. The base class's generic parameter fixes the
 * element as a destructuring parameter.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.impl.JSDestructuringParameterImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringElementStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringParameterStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** The element type of a destructuring parameter ({@code function f({a, b}) {}}): its element and its stub. */
public class JSDestructuringParameterElementType extends JSDestructuringElementElementType<JSDestructuringParameter> {
  public JSDestructuringParameterElementType() {
    super("DESTRUCTURING_PARAMETER");
  }

  @Override
  public @NotNull JSDestructuringElementStubImpl<JSDestructuringParameter> createStub(@NotNull JSDestructuringParameter psi,
                                                                                     StubElement<? extends PsiElement> parentStub) {
    // Both createStub and deserialize produce the same stub class, this one from a live element
    // and the other from stored data.
    return new JSDestructuringParameterStubImpl(psi, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSDestructuringParameterImpl(node);
  }

  @Override
  public @NotNull JSDestructuringElementStubImpl<JSDestructuringParameter> deserialize(@NotNull StubInputStream dataStream,
                                                                                      StubElement parentStub) throws IOException {
    // No element exists at this point; the stub is rebuilt from the stream alone, under the parent
    // stub it is given.
    return new JSDestructuringParameterStubImpl(dataStream, parentStub);
  }
}
