/*
 * Registers the TEMPLATE_LITERAL_TYPE_SPAN element type for a single span inside a template
 * literal type. construct turns a parsed AST node into a TypeScriptTemplateLiteralTypeSpanImpl.
 * createStub derives a stub from that PSI, and deserialize reconstructs the stub from stored stub
 * data, so a span can be used either from the syntax tree or from the stub index.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralTypeSpan;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTemplateLiteralTypeSpanImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeSpanStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTemplateLiteralTypeSpanStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTemplateLiteralTypeSpanElementType extends TypeScriptTypeElementType<TypeScriptTemplateLiteralTypeSpanStub, TypeScriptTemplateLiteralTypeSpan> {

  public TypeScriptTemplateLiteralTypeSpanElementType() {
    super("TEMPLATE_LITERAL_TYPE_SPAN");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptTemplateLiteralTypeSpanImpl(node);
  }

  @Override
  @NotNull
  public TypeScriptTemplateLiteralTypeSpanStub createStub(@NotNull TypeScriptTemplateLiteralTypeSpan psi, StubElement parentStub) {
    // The stub keeps a reference to this element type, which is how the stub tree knows which type
    // to use when it rebuilds the span.
    return new TypeScriptTemplateLiteralTypeSpanStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptTemplateLiteralTypeSpanStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptTemplateLiteralTypeSpanStubImpl(dataStream, parentStub, this);
  }
}
