/*
 * Generic stub element type for destructuring elements, parameterized over the PSI type. The
 * public constructor uses the DESTRUCTURING_ELEMENT debug name, and subclasses can pass their own
 * through the protected one. The stub-creation rule is shared with variable statements.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringElementStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringElementElementType<PsiT extends JSDestructuringElement> extends JSStubElementType<JSDestructuringElementStubImpl<PsiT>, PsiT> {
  public JSDestructuringElementElementType() {
    this("DESTRUCTURING_ELEMENT");
  }

  /**
   * This is the hook for subclasses. Only the debug name differs; the stub and PSI creation below
   * stay as written.
   */
  protected JSDestructuringElementElementType(String debugName) {
    super(debugName);
  }

  @Override
  @NotNull
  public JSDestructuringElementStubImpl<PsiT> createStub(@NotNull final PsiT psi, final StubElement<? extends PsiElement> parentStub){
    // The stub is tagged with the shared JSStubElementTypes.DESTRUCTURING_ELEMENT constant rather
    // than this, whichever subclass created it.
    return new JSDestructuringElementStubImpl<>(psi, parentStub, JSStubElementTypes.DESTRUCTURING_ELEMENT, 0);
  }

  @Override
  @Nullable
  public PsiElement construct(final ASTNode node){
    return new JSDestructuringElementImpl<>(node);
  }

  @Override
  @NotNull
  public JSDestructuringElementStubImpl<PsiT> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // deserialize uses the same DESTRUCTURING_ELEMENT constant as createStub, so written and read
    // stubs carry the same element type.
    return new JSDestructuringElementStubImpl<>(dataStream, parentStub, JSStubElementTypes.DESTRUCTURING_ELEMENT);
  }

  @Override
  public boolean shouldCreateStub(final ASTNode node) {
    // The same rule JSVarStatementElementType applies to variable containers also decides which
    // destructuring elements get stubs.
    return JSVarStatementElementType.shouldCreateStubForVarContainer(node);
  }
}
