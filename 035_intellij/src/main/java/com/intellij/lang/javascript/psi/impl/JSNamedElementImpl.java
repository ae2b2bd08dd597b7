package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JavaScript element over a stub or a tree node that declares a name: the name is the stub's
 * when the stub keeps one, else the text of the element's identifier child.
 */
public class JSNamedElementImpl<T extends StubElement> extends JSStubElementImpl<T> implements JSNamedElement {
  public JSNamedElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  public JSNamedElementImpl(@NotNull T stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  @Nullable
  @Override
  public String getName() {
    T stub = getGreenStub();
    if (stub instanceof NamedStub) return ((NamedStub<?>)stub).getName();
    ASTNode identifier = findNameIdentifier();
    return identifier != null ? identifier.getText() : null;
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    ASTNode identifier = findNameIdentifier();
    return identifier != null ? identifier.getPsi() : null;
  }

  @Nullable
  @Override
  public ASTNode findNameIdentifier() {
    return getNode().findChildByType(JSTokenTypes.IDENTIFIER);
  }
}
