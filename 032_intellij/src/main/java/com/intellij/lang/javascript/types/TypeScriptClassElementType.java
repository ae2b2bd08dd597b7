/*
 * Element type that links TypeScript class declarations to their stubs and PSI: createStub builds
 * a stub from a parsed class, deserialize rebuilds one from a stub input stream, and construct
 * wraps an AST node in the class PSI. Both stub paths hand this element type to the stub
 * constructor.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptClassStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The type of TypeScript class declarations; the formatter and token sets find its instances by this class or its base. */
public class TypeScriptClassElementType extends JSClassElementTypeBase<TypeScriptClass, TypeScriptClassStub> {
  public TypeScriptClassElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  public TypeScriptClassStub createStub(@NotNull TypeScriptClass psi, StubElement<? extends PsiElement> parentStub) {
    return new TypeScriptClassStubImpl(psi, parentStub, this);
  }

  /**
   * An IOException from reading the stream is passed on to the caller.
   */
  @Override
  public TypeScriptClassStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptClassStubImpl(dataStream, parentStub, this);
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new TypeScriptClassImpl(node);
  }
}
