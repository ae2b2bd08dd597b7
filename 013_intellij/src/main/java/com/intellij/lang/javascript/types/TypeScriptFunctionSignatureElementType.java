/*
 * Connects the three forms a function signature takes. The parser's node becomes a
 * TypeScriptFunctionSignatureImpl in construct. createStub turns that element into a stub under
 * its parent stub. deserialize reads a stub back from a stream, and createPsi turns a stub into an
 * element again.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFunctionSignatureStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** The stub element type of a function signature of an object type or interface body. */
public class TypeScriptFunctionSignatureElementType extends JSStubElementType<TypeScriptFunctionSignatureStub, TypeScriptFunctionSignature> {
  /**
   * The debug name goes straight to the base type; this class stores nothing of its own.
   */
  public TypeScriptFunctionSignatureElementType(@NotNull String debugName) {
    super(debugName);
  }

  /**
   * Builds the element over the stub rather than over a syntax-tree node, so no parsed text is
   * needed to make it.
   */
  public TypeScriptFunctionSignature createPsi(@NotNull TypeScriptFunctionSignatureStub stub) {
    return new TypeScriptFunctionSignatureImpl(stub, this);
  }

  @Override
  public TypeScriptFunctionSignatureStub createStub(@NotNull TypeScriptFunctionSignature psi, StubElement<? extends PsiElement> parentStub) {
    return new TypeScriptFunctionSignatureStubImpl(psi, parentStub);
  }

  @Override
  public TypeScriptFunctionSignatureStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub class rebuilds itself from the stream and hangs under the given parent stub.
    return new TypeScriptFunctionSignatureStubImpl(dataStream, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    // Used for parsed text: here the element wraps the node, not a stub.
    return new TypeScriptFunctionSignatureImpl(node);
  }
}
