package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The element type of a JavaScript node kept in the stub tree: it makes the stub from the element,
 * reads it back from a stream, and builds the element over a syntax-tree node.
 */
public abstract class JSStubElementType<StubT extends StubElement<?>, PsiT extends PsiElement> extends IStubElementType<StubT, PsiT> {
  public JSStubElementType(@NotNull String debugName) {
    super(debugName, JavascriptLanguage.INSTANCE);
  }

  public abstract StubT createStub(@NotNull PsiT psi, StubElement<? extends PsiElement> parentStub);

  public abstract StubT deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException;

  public abstract PsiElement construct(ASTNode node);

  /** Whether the node gets a stub; every node does unless the type says otherwise. */
  public boolean shouldCreateStub(ASTNode node) {
    return true;
  }

  /** Whether the element's name goes into the symbol index; it does unless the type says otherwise. */
  public boolean shouldIndexSymbol(@NotNull PsiElement element) {
    return true;
  }
}
