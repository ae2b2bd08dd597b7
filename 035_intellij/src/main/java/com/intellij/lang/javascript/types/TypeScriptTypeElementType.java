package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * The stub element type of a TypeScript type node: a type of a type annotation kept in the stub tree.
 */
public abstract class TypeScriptTypeElementType<StubT extends StubElement<?>, PsiT extends PsiElement> extends JSStubElementType<StubT, PsiT> {
  public TypeScriptTypeElementType(@NotNull String debugName) {
    super(debugName);
  }
}
