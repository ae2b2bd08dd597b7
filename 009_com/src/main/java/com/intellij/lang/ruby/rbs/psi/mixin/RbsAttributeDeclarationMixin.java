/*
 * Abstract PSI base for attribute members: concrete subclasses pick a constructor depending on
 * whether the element is created from its stub, without parsing the file, or from a parsed syntax
 * node.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeMember;
import com.intellij.lang.ruby.rbs.psi.stub.RbsAttributeDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * PSI for an RBS attribute member ({@code attr_reader}, {@code attr_writer}, {@code attr_accessor}).
 */
public abstract class RbsAttributeDeclarationMixin extends RbsStubBasedPsiElement<RbsAttributeDeclarationStub> implements RbsAttributeMember {
  /**
   * Stub path: the node type must produce attribute stubs, so the stub and element types stay
   * paired.
   */
  protected RbsAttributeDeclarationMixin(@NotNull RbsAttributeDeclarationStub stub, @NotNull RbsStubElementType<RbsAttributeDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  /**
   * AST path, used once the file text has been parsed.
   */
  protected RbsAttributeDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }
}
