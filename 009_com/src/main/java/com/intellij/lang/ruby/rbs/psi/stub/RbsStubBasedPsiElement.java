package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the RBS PSI elements that have stubs. Knows the container (class, module or interface)
 * the element is declared in.
 */
public abstract class RbsStubBasedPsiElement<T extends StubElement> extends StubBasedPsiElementBase<T> {
  protected RbsStubBasedPsiElement(@NotNull T stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  protected RbsStubBasedPsiElement(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * The name of the enclosing class, module or interface; {@link Fqn#INVALID} outside any.
   */
  public @NotNull Fqn getContainerFqn() {
    RbsContainerDeclarationElement container = PsiTreeUtil.getStubOrPsiParentOfType(this, RbsContainerDeclarationElement.class);
    return container != null ? container.getFqn() : Fqn.INVALID;
  }

  /**
   * The symbol of the enclosing class, module or interface, or null outside any.
   */
  public @Nullable RbsContainerSymbol getContainerSymbol() {
    RbsContainerDeclarationElement container = PsiTreeUtil.getStubOrPsiParentOfType(this, RbsContainerDeclarationElement.class);
    return container != null ? container.getSymbol() : null;
  }
}
