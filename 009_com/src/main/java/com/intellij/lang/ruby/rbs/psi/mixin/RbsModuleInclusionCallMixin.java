/*
 * Abstract PSI base for module inclusion members. It is generic over the stub type `S`, so each
 * subclass chooses its stub class, and the node type passed with a stub must be declared for that
 * same `S`.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsModuleInclusionCall;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * PSI for an RBS {@code include}, {@code prepend} or {@code extend} member.
 */
public abstract class RbsModuleInclusionCallMixin<S extends StubElement<?>> extends RbsStubBasedPsiElement<S> implements RbsModuleInclusionCall {
  /**
   * Stub path: the element is created from stored stub data without parsing.
   */
  protected RbsModuleInclusionCallMixin(@NotNull S stub, @NotNull RbsStubElementType<S, ?> nodeType) {
    super(stub, nodeType);
  }

  protected RbsModuleInclusionCallMixin(@NotNull ASTNode node) {
    super(node);
  }
}
