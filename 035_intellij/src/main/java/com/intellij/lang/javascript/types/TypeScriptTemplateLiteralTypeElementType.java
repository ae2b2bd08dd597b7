/*
 * Registers the TEMPLATE_LITERAL_TYPE element type and ties it to its PSI and stub classes.
 * construct wraps a parsed AST node in a TypeScriptTemplateLiteralTypeImpl. createStub builds a
 * stub from that PSI element, and deserialize rebuilds the same kind of stub from a stub input
 * stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTemplateLiteralTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTemplateLiteralTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTemplateLiteralTypeElementType extends TypeScriptTypeElementType<TypeScriptTemplateLiteralTypeStub, TypeScriptTemplateLiteralType> {

  public TypeScriptTemplateLiteralTypeElementType() {
    // The debug name given to the parent identifies this element type and is the same for every
    // instance.
    super("TEMPLATE_LITERAL_TYPE");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptTemplateLiteralTypeImpl(node);
  }

  @Override
  @NotNull
  public TypeScriptTemplateLiteralTypeStub createStub(@NotNull TypeScriptTemplateLiteralType psi, StubElement parentStub) {
    return new TypeScriptTemplateLiteralTypeStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptTemplateLiteralTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Passing this element type lets the stub report which type produced it; reading must consume
    // the stream in the order the stub implementation writes it.
    return new TypeScriptTemplateLiteralTypeStubImpl(dataStream, parentStub, this);
  }
}
